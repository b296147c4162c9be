/*
 * Shows a list of string maps in rows of up to three TextViews, each filled from the map value
 * under the matching key. One chosen view can have every occurrence of a keyword coloured, and for
 * the second and third views also resized. The row at the selected position gets one background
 * and all others another; both drawables are obtained from OtekLib and scaled once in the
 * constructor. setSelectedPosition redraws the list at once, while setHighlightedKeyword only
 * stores its values for the next draw.
 */
package com.selvilia.oteklibrary2.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.selvilia.oteklibrary2.OtekLib;

import java.util.ArrayList;
import java.util.Map;

/**
 * getCount, getItem, getItemId and getView are all overridden and getView never calls the
 * superclass, so the rows are built only by the code below.
 */
public class MySimpleListAdapter extends SimpleAdapter {

    /**
     * The caller's list itself is stored, so items the caller adds or removes show after
     * notifyDataSetChanged.
     */
    public ArrayList<Map<String, String>> mAppList;

        private Context mContext;
        private LayoutInflater mInflater;
        private int m_iResId;
        public int m_ScreenWidth = 320;
        /**
         * -1 matches none of the view indexes 0 to 2, so no keyword highlighting is done.
         */
        private int m_iHighlightedViewIndex = -1;
        /**
         * Values of 0 or less add no size span.
         */
        private int m_iHighlightFontSize = -1;

        private String m_sHighlightedKeyword = "";
        private int m_iHighlighColor;
        /**
         * -1 leaves every row with the normal background.
         */
        private int m_iSelectedIndex = -1;

        /**
         * keyString[i] is the map key whose value goes into the view with ID valueViewID[i]; both
         * are copies, so later changes to the caller's arrays have no effect.
         */
        private String keyString[];
        private int valueViewID[];

        private String m_iBackgroundSelectedResId;

        private Drawable m_normalBackgroundDrawable;
        private Drawable m_selectedBackgroundDrawable;

        /**
         * Reassigned on every getView call; it only carries the current row's views within that
         * call.
         */
        private viewHolder holder;

    public MySimpleListAdapter(Context c,
                               ArrayList<Map<String, String>> appList, int resource,
                               String[] from, int[] to,
                               int iBackgroundWidth, int iBackgroundHeight,
                               int iBackgroundResId, int iSelectedBackgroundResId, float fResolationRatio){

            super(c, appList, resource, from, to);

            mAppList = appList;
            mContext = c;
            m_iResId = resource;

            mInflater = (LayoutInflater) (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

            keyString = new String[from.length];
            valueViewID = new int[to.length];

            System.arraycopy(from, 0, keyString, 0, from.length);
            System.arraycopy(to,   0, valueViewID, 0, to.length);

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);

            OtekLib otekLib = new OtekLib(mContext);

            m_normalBackgroundDrawable = otekLib.getTailoredDrawable(mContext, iBackgroundResId, iBackgroundWidth, iBackgroundHeight, fResolationRatio);
            m_selectedBackgroundDrawable = otekLib.getTailoredDrawable(mContext, iSelectedBackgroundResId, iBackgroundWidth, iBackgroundHeight, fResolationRatio);

            // Both drawables are scaled by the same factor, target height over the normal
            // drawable's own height: a height of 80 with an intrinsic height of 40 gives 2.0.
            float fScale = ((float) iBackgroundHeight) / m_normalBackgroundDrawable.getIntrinsicHeight();

            m_normalBackgroundDrawable = otekLib.scaleImage(m_normalBackgroundDrawable, fScale);
            m_selectedBackgroundDrawable = otekLib.scaleImage(m_selectedBackgroundDrawable, fScale);

        }


        @Override
        public int getCount() {
            return mAppList.size();
        }


        @Override
        public Object getItem(int position) {
            return mAppList.get(position);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            //UIからレイアウトを作成
            if (convertView == null) {
                convertView = mInflater.inflate(m_iResId, null);

                holder = new viewHolder();

                // Only the first three IDs are looked up; with fewer than three, the remaining
                // holder fields stay null, and the fill loop below reads only as many as there are
                // IDs.
                for (int i = 0; i < valueViewID.length; i++){

                    switch (i){
                        case 0:
                            holder.textView1 = (TextView) convertView.findViewById(valueViewID[0]);
                            break;
                        case 1:
                            holder.textView2 = (TextView) convertView.findViewById(valueViewID[1]);
                            break;
                        case 2:
                            holder.textView3 = (TextView) convertView.findViewById(valueViewID[2]);
                            break;
                    }

                }

                // The holder is stored on the view so a recycled view skips the findViewById
                // calls.
                convertView.setTag(holder);
            } else {
                holder = (viewHolder) convertView.getTag();
            }

            Map<String, String> menu = mAppList.get(position);

            // A null item leaves whatever text the view already shows but still gets its
            // background set below.
            if (menu != null ) {

                String sTemp = "";

                for (int i = 0; i < valueViewID.length; i++){

                    switch (i){
                        case 0:
                            sTemp = menu.get(keyString[0]);
                            if (m_iHighlightedViewIndex == 0){

                                // The SPANNABLE buffer type lets getText be cast to Spannable so
                                // spans can be added after setText.
                                holder.textView1.setText(sTemp, TextView.BufferType.SPANNABLE);

                                // View 0 gets only the colour span; the size span is added for
                                // views 1 and 2.
                                int  iStartPosition = 0;

                                while (true){

                                    // Each search starts after the previous match, so matches
                                    // don't overlap: keyword "aa" in "aaa" colours only the first
                                    // two characters.
                                    iStartPosition = sTemp.indexOf(m_sHighlightedKeyword, iStartPosition);

                                    // indexOf with an empty keyword always returns the start
                                    // index, so without the length test this loop would never end.
                                    if (iStartPosition < 0 || m_sHighlightedKeyword.length() == 0)
                                        break;

                                    ((Spannable) (holder.textView1.getText())).setSpan(new ForegroundColorSpan(m_iHighlighColor),
                                            iStartPosition,
                                            iStartPosition + m_sHighlightedKeyword.length(),
                                             Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                                   iStartPosition += m_sHighlightedKeyword.length();
                                }


                            }else {

                                // A plain String carries no spans, so none from an earlier use of
                                // a recycled view remain.
                                holder.textView1.setText(sTemp);
                            }
                            break;

                        case 1:
                            sTemp = menu.get(keyString[1]);

                            if (m_iHighlightedViewIndex == 1){

                                holder.textView2.setText(sTemp, TextView.BufferType.SPANNABLE);

                                int  iStartPosition = 0;

                                while (true){

                                    iStartPosition = sTemp.indexOf(m_sHighlightedKeyword, iStartPosition);

                                    if (iStartPosition < 0 || m_sHighlightedKeyword.length() == 0)
                                        break;

                                    ((Spannable) holder.textView2.getText()).setSpan(new ForegroundColorSpan(m_iHighlighColor),
                                            iStartPosition, iStartPosition + m_sHighlightedKeyword.length(),
                                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                                    if (m_iHighlightFontSize > 0)
                                        ((Spannable) holder.textView2.getText()).setSpan(new AbsoluteSizeSpan(m_iHighlightFontSize),
                                                iStartPosition, iStartPosition + m_sHighlightedKeyword.length(),
                                                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                                    iStartPosition += m_sHighlightedKeyword.length();
                                }

                            }else {

                                holder.textView2.setText(sTemp);
                            }
                            break;
                        case 2:
                            sTemp = menu.get(keyString[2]);
                            if (m_iHighlightedViewIndex == 2){

                                holder.textView3.setText(sTemp, TextView.BufferType.SPANNABLE);

                                int  iStartPosition = 0;

                                while (true){

                                    iStartPosition = sTemp.indexOf(m_sHighlightedKeyword, iStartPosition);

                                    if (iStartPosition < 0 || m_sHighlightedKeyword.length() == 0)
                                        break;

                                    ((Spannable) holder.textView3.getText()).setSpan(new ForegroundColorSpan(m_iHighlighColor),
                                            iStartPosition, iStartPosition + m_sHighlightedKeyword.length(),
                                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                                    if (m_iHighlightFontSize > 0)
                                        ((Spannable) holder.textView3.getText()).setSpan(new AbsoluteSizeSpan(m_iHighlightFontSize),
                                                iStartPosition, iStartPosition + m_sHighlightedKeyword.length(),
                                                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                                    iStartPosition += m_sHighlightedKeyword.length();
                                }

                            }else {

                                holder.textView3.setText(sTemp);
                            }
                            break;
                    }
                }

            }

            // The background is set on every call because a recycled view keeps the one from its
            // previous row.
            if (position == m_iSelectedIndex)
                convertView.setBackground(m_selectedBackgroundDrawable);
            else
                convertView.setBackground(m_normalBackgroundDrawable);

            return convertView;
        }


    /**
     * Passing -1, or any position outside the list, removes the highlight from every row.
     */
    public void setSelectedPosition(int iSelectedIndex){

        m_iSelectedIndex = iSelectedIndex;

        notifyDataSetChanged();
    }


    /**
     * Nothing is redrawn here, so the caller must refresh the list, for example through
     * setSelectedPosition or notifyDataSetChanged, before the change shows.
     */
    public void setHighlightedKeyword(int iHighlightedViewIndex, String sHighlightedKeyword, int iHighlighColor, int iHighlightFontSize){

        m_iHighlightedViewIndex = iHighlightedViewIndex;
        m_sHighlightedKeyword = sHighlightedKeyword;
        m_iHighlighColor = iHighlighColor;
        m_iHighlightFontSize = iHighlightFontSize;

    }



    /**
     * Caches the up to three TextViews of one row view.
     */
    private class viewHolder {

            public TextView     textView1;
            public TextView     textView2;
            public TextView     textView3;

    }

    }
