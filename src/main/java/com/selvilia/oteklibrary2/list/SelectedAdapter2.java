/*
 * Shows rows of a word and its translation taken from string maps, and marks selected rows with a
 * second background. In single-select mode one row, set through setSelectedPosition(int), is
 * marked; in multiple-select mode a flag per row in arraySelectStatus decides, filled from each
 * item's "selected" value and changed through setSelectedPosition(int, boolean), clearSelection
 * and setSelections. An optional left indent is added to the margins of both text views.
 */
package com.selvilia.oteklibrary2.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvilia.oteklibrary2.OtekLib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class SelectedAdapter2 extends BaseAdapter {

    /**
     * The caller's list, not a copy; getCount reads its current size.
     */
    private ArrayList<Map<String, String>> mAppList;
    private Context thisContext;
    private LayoutInflater mInflater;
    private int m_iResId;
    
    private String keyString[];
    private int valueViewID[];
    /**
     * Holds one flag per row, taken from each item's "selected" value; any value other than 0
     * counts as selected. Rows added to the list later get their entries at notifyDataSetChanged.
     */
    private int[] arraySelectStatus;
    
    private int m_iTextViewWidth;
    /**
     * Added to the left margins of both text views when above 0; layout params take margins in
     * pixels.
     */
    private int m_iLeftIdent;
    
    private Drawable m_normalBackgroundDrawable;
    private Drawable m_selectedBackgroundDrawable;
    
    private viewHolder holder;
    /**
     * -1 marks no row in single-select mode.
     */
    private int m_iSelectedRow = -1;
    
    /**
     * It is unboxed wherever it is tested, so it must not be null.
     */
    private Boolean m_bMultipleSelect;

    public SelectedAdapter2( Context c,
                            ArrayList<Map<String, String>> appList,
                            int layoutID,
                            String[] from, int[] to,
                            int iBackgroundWidth, int iBackgroundHeight,
                            int iTextViewWidth, int iNormalBackgroundResourceID, 
                            int iSelectedBackgroundResourceID, 
                            float fResolutionRatio, Boolean bMultipleSelect, int iLeftIdent){
        
            thisContext = c;
            mAppList = appList;

            mInflater = (LayoutInflater) (thisContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            
            m_bMultipleSelect = bMultipleSelect;
            m_iResId = layoutID;
            m_iLeftIdent = iLeftIdent;
            
            keyString = new String[from.length];
            
            valueViewID = new int[to.length];

            System.arraycopy(from, 0, keyString, 0, from.length);
            System.arraycopy(to,   0, valueViewID, 0, to.length);
            
            // Every item must have a "selected" value holding an integer string; anything else, a
            // missing key included, makes parseInt throw a NumberFormatException.
            arraySelectStatus = new int[mAppList.size()];
            for (int i = 0; i < mAppList.size(); i++){
            	arraySelectStatus[i] = Integer.parseInt(mAppList.get(i).get("selected"));
            }
                
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) thisContext.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            
            OtekLib otekLib = new OtekLib(thisContext);
            
            m_normalBackgroundDrawable = otekLib.getTailoredDrawable(thisContext, 
                                                                     iNormalBackgroundResourceID, 
                                                                     iBackgroundWidth, 
                                                                     iBackgroundHeight, 
                                                                     fResolutionRatio);
            
            m_selectedBackgroundDrawable = otekLib.getTailoredDrawable(thisContext, 
                                                                      iSelectedBackgroundResourceID, 
                                                                      iBackgroundWidth, 
                                                                      iBackgroundHeight, 
                                                                      fResolutionRatio);

            // Both drawables are scaled by target height over the normal drawable's own height, so
            // they match.
            float fScale = ((float) iBackgroundHeight) / m_normalBackgroundDrawable.getIntrinsicHeight();

            m_normalBackgroundDrawable = otekLib.scaleImage(m_normalBackgroundDrawable, fScale);
            m_selectedBackgroundDrawable = otekLib.scaleImage(m_selectedBackgroundDrawable, fScale);

            // Width minus indent, converted by screen density: 300 and 20 at density 2.0 give 560.
            m_iTextViewWidth = (int) ((iTextViewWidth - iLeftIdent) * metrics.density);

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
    
	/**
	 * In multiple-select mode the row is stored but getView ignores it, and nothing is redrawn.
	 */
	public void setSelectedPosition(int iSelectedRow){
		
		m_iSelectedRow = iSelectedRow;
		
		if (m_bMultipleSelect == false)
			notifyDataSetChanged();
	}
	
	/**
	 * Does nothing in single-select mode or for a row at or beyond the list size.
	 */
	public void setSelectedPosition(int iSelectedRow, boolean value){
		
		if (m_bMultipleSelect && (iSelectedRow < mAppList.size())) {

			if (value){
				arraySelectStatus[iSelectedRow] = 1;
			}else{
				arraySelectStatus[iSelectedRow] = 0;
			}

			notifyDataSetChanged();
		}
	}
	
	public void clearSelection(){

		// Iterates over the current list size, so a list that has grown since the last
		// notifyDataSetChanged can run past the end of arraySelectStatus and throw.
		for (int i = 0; i < mAppList.size(); i++)
			arraySelectStatus[i] = 0;

		notifyDataSetChanged();
	}
	
	/**
	 * Copies as many flags as both the array and the list allow; rows past that keep their flags.
	 * Only multiple-select mode is redrawn at once.
	 */
	public void setSelections(int[] arrays){
		int i = 0;
		while ((i < arrays.length)&&(i < mAppList.size())){
			arraySelectStatus[i] = arrays[i]; 
			i++;
		}

		if (m_bMultipleSelect)
			notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged(){
		// rows added to the list since the adapter was built take their "selected" value, as in the constructor
		if (arraySelectStatus.length < mAppList.size()) {
			// copyOf keeps the existing flags and pads with zeros, which the loop then replaces:
			// an array of 3 and a list of 5 fills indexes 3 and 4 from their items. A shrunken
			// list leaves extra entries that getView never reads.
			int i = arraySelectStatus.length;
			arraySelectStatus = Arrays.copyOf(arraySelectStatus, mAppList.size());
			for (; i < mAppList.size(); i++)
				arraySelectStatus[i] = Integer.parseInt(mAppList.get(i).get("selected"));
		}
		super.notifyDataSetChanged();
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //UIからレイアウトを作成
        if (convertView == null) {
            convertView = mInflater.inflate(m_iResId, null);
             
            holder = new viewHolder();
            
            // valueViewID needs at least three entries, since three are read here.
            holder.labelWord = (TextView) convertView.findViewById(valueViewID[0]);

            // The indent is applied only when a view is inflated, so a recycled view is not
            // indented twice; top, right and bottom margins are reset to 0, and the cast requires
            // the text view's parent in the layout to be a LinearLayout.
            if (m_iLeftIdent > 0){
				LinearLayout.LayoutParams mylayoutParams = (LinearLayout.LayoutParams) holder.labelWord.getLayoutParams();

				mylayoutParams.setMargins(mylayoutParams.leftMargin + m_iLeftIdent,
						0, 0, 0);

				holder.labelWord.setLayoutParams(mylayoutParams);
			}
            holder.labelTranslation = (TextView) convertView.findViewById(valueViewID[1]);
            if (m_iLeftIdent > 0){
				LinearLayout.LayoutParams mylayoutParams = (LinearLayout.LayoutParams) holder.labelTranslation.getLayoutParams();

				mylayoutParams.setMargins(mylayoutParams.leftMargin + m_iLeftIdent,
						0, 0, 0);

				holder.labelTranslation.setLayoutParams(mylayoutParams);
			}
			
			holder.statusView = (ImageView) convertView.findViewById(valueViewID[2]);
			
			convertView.setTag(holder);

        } else {
            holder =(viewHolder) convertView.getTag();

        }

		// Items must not be null, since the map is read without a check.
		Map<String, String> menu = mAppList.get(position);

		holder.labelWord.setText(menu.get(keyString[0]));

		holder.labelTranslation.setText(menu.get(keyString[1]));

		
		// The background is chosen on every call because a recycled view keeps its previous one;
		// the mode decides whether the flag array or the single selected row counts.
		if (m_bMultipleSelect){
			if (arraySelectStatus[position] != 0)
				convertView.setBackground(m_selectedBackgroundDrawable);
			else
				convertView.setBackground(m_normalBackgroundDrawable);
		}else{
			if (position == m_iSelectedRow)
				convertView.setBackground(m_selectedBackgroundDrawable);
			else
				convertView.setBackground(m_normalBackgroundDrawable);
	    }

        return convertView;
    }

	/**
	 * Caches one row's views between getView calls.
	 */
	private class viewHolder {
		public TextView labelWord;
		public TextView labelTranslation;
	    public ImageView  statusView;
	}
	
	private class ItemData{
		public String sWord;
		public String sTranslation;
		public int    iSelect;
		public int    iMemorizedStatus;

	}
    }
