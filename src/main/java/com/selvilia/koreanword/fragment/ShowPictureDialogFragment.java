/*
 * Shows one picture in a dialog that closes when the image is tapped. onCreateView reads the
 * "Category" argument, and when it is non-empty showPicture loads the bitmap from a file path or
 * from the images folder of the assets. showPicture then scales the picture to fit the screen and
 * sizes both the image view and the dialog window to it. setDialogSize and setListeners are empty,
 * so onResume and configuration changes keep the window size that showPicture set.
 */
package com.selvilia.koreanword.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvilia.koreanword.R;
import com.selvilia.koreanword.Utilities;
import com.selvilia.oteklibrary2.OtekLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShowPictureDialogFragment extends DialogFragment implements View.OnClickListener
{
    /**
     * Set in onAttach; showPicture uses it for the screen size, the assets and the resources.
     */
    Activity saveActivity = null;
    String dialog_title;

    float m_ViewHeight;
    float m_ViewWidth;

    TextView labelTitle;
    ImageView imageView;
    Button btnBack;

    int m_iContentSource;
    int m_webViewWidth;
    int m_webViewHeight;
    int iDisplayLanguage;
    int iPhoneScreenType;

    public ShowPictureDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    public static ShowPictureDialogFragment newInstance() {
        ShowPictureDialogFragment f = new ShowPictureDialogFragment();

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.show_picture_dialog, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // With no arguments, category stays empty and no picture is loaded.
        String  category = "";
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            category = bundle.getString("Category");
        }

        imageView = (ImageView) view.findViewById(R.id.imageView);
        // The fragment itself is the click listener, and onClick dismisses only for this image
        // view.
        imageView.setOnClickListener(this);

        if (category.length() > 0) {
            showPicture(category);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        saveActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        setDialogSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setDialogSize();
    }

    private void setDialogSize()
    {
    }

    private void setListeners()
    {
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.imageView) {
            this.getDialog().dismiss();
        }
    }

    private void showPicture(String category)
    {
        Point dimension = OtekLib.getScreenSizeInDp(saveActivity);
        int screenWidthInDp = dimension.x;
        // The tab height is taken off the screen height, so the picture fits the space that is
        // left.
        int screenHeightInDp = dimension.y - Utilities.m_iTabHeightInDp;

        int imgWidth = 0;
        int imgHeight = 0;
        OtekLib otekLib = new OtekLib(saveActivity);
        // 30 dp is kept free in each direction.
        int maxPaddingSize = 30;
        int maxImageWidth = screenWidthInDp - maxPaddingSize;
        int maxImageHeight = screenHeightInDp - maxPaddingSize;
        // An IOException from opening, reading or closing the stream skips the rest, leaving the
        // image empty and the window unsized.
        try {
            InputStream istr;
            // A category with "files/" after its first character is read as a file path. Any other
            // category, including one that starts with "files/", names images/<category>.png in
            // the assets.
            if (category.indexOf("files/") > 0) {
                File file = new File(category);
                istr = new FileInputStream(file);
            } else {
                String filePath = String.format("images/%s.%s", category, "png");
                istr = saveActivity.getAssets().open(filePath);
            }
            Bitmap bitmap = BitmapFactory.decodeStream(istr, null, otekLib.getBitmapOptions(1));
            istr.close();
            imgWidth = bitmap.getWidth();
            imgHeight = bitmap.getHeight();
            // The larger ratio sets the scale, so both sides fit. A 1200x800 bitmap on a 400x700
            // dp screen with a 50 dp tab gets bounds of 370x620 and ratios of 3.24 and 1.29, which
            // scale it to about 370x246; a bitmap already inside the bounds keeps its size.
            float widthRatio = imgWidth / (float) maxImageWidth;
            float heightRatio = imgHeight / (float) maxImageHeight;
            float ratio = heightRatio;
            if (widthRatio > heightRatio) {
                ratio = widthRatio;
            }
            // Shrink the image to fit the screen, keeping its aspect ratio
            if (ratio > 1) {
                imgWidth = (int) (imgWidth / ratio);
                imgHeight = (int) (imgHeight / ratio);
            }

            float density = saveActivity.getResources().getDisplayMetrics().density;

            ViewGroup.LayoutParams params= imageView.getLayoutParams();
            // The view is 10 dp narrower than the scaled image, converted to pixels, and its
            // height keeps the image's aspect ratio: at density 2.0, 370x246 gives 720x478 px.
            params.width = (int) ((imgWidth-10) * density);
            params.height = params.width * imgHeight / imgWidth;
            imageView.setLayoutParams(params);

            Resources res = saveActivity.getResources();
            BitmapDrawable bd = new BitmapDrawable(res, bitmap);
            imageView.setImageDrawable(bd);

            Window window = getDialog().getWindow();
            int dialogWidth = imgWidth;
            // This works out to imgHeight, so the window matches the scaled image size in dp.
            int dialogHeight = imgHeight * imgWidth / imgWidth;
            if (window != null) {
                window.setLayout(OtekLib.convDpToPx(saveActivity, dialogWidth), OtekLib.convDpToPx(saveActivity, dialogHeight));
                window.setGravity(Gravity.CENTER);
            }
        } catch (IOException ex) {
        }
    }
}
