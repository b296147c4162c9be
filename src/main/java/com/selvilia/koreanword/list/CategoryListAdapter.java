/*
 * Adapts a list of word rows with sticky section headers: each row is drawn with the entry layout,
 * and its section index picks its header from the headers list. The constructor builds the header,
 * normal and selected backgrounds once and sizes them to the given heights. getView and
 * getHeaderView reuse recycled views through holder objects and reset every property they change.
 * Rows at or after the start-disabled index are shown grey. Only one row at a time gets the
 * selected background. Tapping a header image opens a picture dialog for that header's category.
 */
package com.selvilia.koreanword.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvilia.koreanword.R;
import com.selvilia.koreanword.fragment.ShowPictureDialogFragment;
import com.selvilia.oteklibrary2.OtekLib;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class CategoryListAdapter  extends BaseAdapter implements StickyListHeadersAdapter
{
	private ArrayList<Item> items;
	private ArrayList<Item> headers;
	private Context mContext;
	private LayoutInflater inflater;
	private LayoutInflater mInflater;
	
    private int iListItemEntryResId;
	private int iListItemSectionResId;
	
	private Drawable m_headerBackgroundDrawable;
	private Drawable m_normalBackgroundDrawable;
	private Drawable m_selectedBackgroundDrawable;
	private int m_iBackgroundResId;
	private int m_iBackgroundSelectedResId;
	
	public int m_ScreenWidth = 320;
	/**
	 * -1 means no row is selected; set through setSelectedPosition.
	 */
	private int m_iSelectedRow = -1;
	/**
	 * -1 means every row is usable; otherwise rows at this index or later are greyed.
	 */
	private int m_iStartDisabledRowIndex = -1;
	
	/**
	 * Captured from the first freshly inflated row so that usable rows can be given back their
	 * layout colour after a recycled view was greyed.
	 */
	private int m_iDefaultTextColor = 0;
	
	public CategoryListAdapter(Context context, ArrayList<Item> items, ArrayList<Item> headers, int iListItemSectionResId, int iListItemEntryResId, int iScreenWidth, int iHeaderHeight, int iHeaderBackgroundResId, float fHeaderWidthDensity, int iRowHeight, int iBackgroundResId, int iBackgroundSelectedResId, float fRowWidthDensity)
	{
	    inflater = LayoutInflater.from(context);
	    this.items = items;
	    this.headers = headers;
	    
	    this.iListItemEntryResId = iListItemEntryResId;
	    this.iListItemSectionResId = iListItemSectionResId;
	    
	    mContext = context;
	    
	    mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    DisplayMetrics metrics = new DisplayMetrics();
	    ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
	    
	    OtekLib otekLib = new OtekLib(context);
	    m_headerBackgroundDrawable = otekLib.getTailoredDrawable(context, iHeaderBackgroundResId, iScreenWidth, iHeaderHeight, fHeaderWidthDensity);
	    m_headerBackgroundDrawable = otekLib.scaleImage(m_headerBackgroundDrawable, (float)iHeaderHeight / (float)m_headerBackgroundDrawable.getIntrinsicHeight());
	    
	    m_normalBackgroundDrawable = otekLib.getTailoredDrawable(context, iBackgroundResId, iScreenWidth, iRowHeight, fRowWidthDensity);
	    m_selectedBackgroundDrawable = otekLib.getTailoredDrawable(context, iBackgroundSelectedResId, iScreenWidth, iRowHeight, fRowWidthDensity);
	    
	    // The row height divided by the normal drawable's height gives one factor for both row
	    // backgrounds, e.g. 96 / 48 = 2. The selected drawable therefore grows by the normal one's
	    // ratio.
	    float fScaleFactor = (float)iRowHeight / (float)m_normalBackgroundDrawable.getIntrinsicHeight();
	    m_normalBackgroundDrawable = otekLib.scaleImage(m_normalBackgroundDrawable, fScaleFactor);
	    m_selectedBackgroundDrawable = otekLib.scaleImage(m_selectedBackgroundDrawable, fScaleFactor);

	}

	@Override
	public int getCount() {
	    return items.size();
	}

	@Override
	public Object getItem(int i) {
	    return items.get(i);
	}

	@Override
	public long getItemId(int i) {
	    return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View view;	
	    ViewHolder holder;

	    if (convertView == null) { 
	        holder = new ViewHolder();
	        
	        view = inflater.inflate(iListItemEntryResId, parent, false);	   		    
	    	holder.text = (TextView) view.findViewById(R.id.list_item_entry_title);

	    	// Read before any setTextColor call on this view, so it holds the colour defined in
	    	// the layout.
	    	m_iDefaultTextColor = holder.text.getCurrentTextColor();
	        view.setTag(holder);
	    } else {
	        view = convertView;
	        holder = (ViewHolder) view.getTag();
	    }

	    // Every position in items must hold an EntryItem, or the cast throws ClassCastException.
	    String text = ((EntryItem)items.get(position)).title;
	    // Rows from the start-disabled index onward are shown greyed out
	    boolean bUsable = (((m_iStartDisabledRowIndex < 0) || (position < m_iStartDisabledRowIndex))?true:false);

	    // Example: with start index 5, positions 0 to 4 are usable and 5 onward are grey.
	    if (bUsable)
	    {
	    	holder.text.setTextColor(m_iDefaultTextColor);
		    // The SPANNABLE buffer type is what lets the cast below to Spannable succeed.
		    holder.text.setText(text, TextView.BufferType.SPANNABLE);
		    // Text after the first line break is coloured, e.g. for "ab\ncd" the break is at 2 and
		    // the span covers 3 to 5.
		    int iEolAt = text.indexOf("\n", 0);
	    	if (iEolAt >= 0)
	    	{
	    		Spannable s = (Spannable)holder.text.getText();
	    		s.setSpan(new ForegroundColorSpan(0xFF336699), iEolAt + 1, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	    	}
	    }
	    else
	    {
	    	holder.text.setTextColor(0xFF909090);
	    	// Plain text here also removes any span left on a recycled view.
	    	holder.text.setText(text);
	    }
	    
	    // Both branches set the background because a recycled view may still carry the old
	    // selection.
	    if (position == m_iSelectedRow)
	    	view.setBackground(m_selectedBackgroundDrawable);
	    else
	    	view.setBackground(m_normalBackgroundDrawable);

	    return view;
	}

	public void setSelectedPosition(int iSelectedRow)
	{
		// Rows whose pro_version_only is 1 cannot be selected. The old selection stays and no
		// redraw happens.
		if (((EntryItem)items.get(iSelectedRow)).pro_version_only == 1)
			return;
		
		m_iSelectedRow = iSelectedRow;
		notifyDataSetChanged();
	}

	/**
	 * No notifyDataSetChanged here, so the change shows only when rows are next bound.
	 */
	public void setStartDisabledRow(int iIndex)
	{
		m_iStartDisabledRowIndex = iIndex;
	}
	
	class ViewHolder {
	    TextView text;
	}	
	
	@Override
	public long getHeaderId(int i) {
		// Rows that share a section index share one header.
		return items.get(i).get_section_index();
	}

	class HeaderViewHolder 
	{
	    TextView text;
	    ImageView imageView;
	}
	
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
	    HeaderViewHolder holder;
	    
	    View view;

	    if (convertView == null) {
		    holder = new HeaderViewHolder();
		    view = inflater.inflate(iListItemSectionResId, parent, false);
		    holder.text = (TextView) view.findViewById(R.id.labelSource);
		    holder.imageView = (ImageView) view.findViewById(R.id.imageView);
	        
		    // Set only on inflation because every header uses the same drawable.
		    view.setBackground(m_headerBackgroundDrawable);
	        view.setTag(holder);
	    } else {
	        view = convertView;
	        holder = (HeaderViewHolder) view.getTag();
	    }

	    int subsetID = items.get(position).get_section_index();
	    // The section index serves as the position in headers, and that entry must be a
	    // SectionItem.
	    SectionItem headerItem = (SectionItem)headers.get(subsetID);
	    
	    String title = headerItem.getTitle();
	    holder.text.setText(title, TextView.BufferType.SPANNABLE);
	    int iEolAt = title.indexOf("\n", 0);
    	
    	if (iEolAt >= 0)
    	{
    		Spannable s = (Spannable)holder.text.getText();
    		s.setSpan(new ForegroundColorSpan(0xFF336699), iEolAt + 1, title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    	}
	    
	    String category = String.valueOf(headerItem.iCategoryID);
	    // For example, category 12 gives "images/12_small.png".
	    String fileName = String.format("images/%s_small.%s", category, "png");
	    
	    try
	    {
		    // A missing asset raises IOException, which the catch below handles.
		    InputStream is = mContext.getAssets().open(fileName);
		    Drawable drawable = Drawable.createFromStream(is, null);
		    is.close();
		    holder.imageView.setImageDrawable(drawable);
		    // Each bind attaches a new listener that carries this header's category.
		    holder.imageView.setOnClickListener(new imageView_Click(category));
	    }
	    catch(IOException e)
	    {
	    	// no image for this category: clear what a recycled header had
	    	holder.imageView.setImageDrawable(null);
	    	holder.imageView.setOnClickListener(null);
	    }
	    
	    return view;
	}
	
	class imageView_Click implements View.OnClickListener
	{
		private String sCategoryID;
		
		imageView_Click(String sCategory)
		{
			sCategoryID = sCategory;
		}
		
		@Override
		public void onClick(View view) 
		{
			try
			{
				 // mContext must be a FragmentActivity. Any exception, including a failed cast, is
				 // caught and ignored, so the tap does nothing.
				 FragmentManager fm = ((FragmentActivity)mContext).getSupportFragmentManager();
				 ShowPictureDialogFragment pictureDialog = ShowPictureDialogFragment.newInstance();
				 
				 Bundle bundle = new Bundle();
				 // The dialog gets the category id as a string under the key "Category".
				 bundle.putString("Category", sCategoryID);
		  
				 pictureDialog.setArguments(bundle); 
				 pictureDialog.show(fm, "dialog");
			}
			catch(Exception ex)
			{
				;
			}
		}
	}
}
