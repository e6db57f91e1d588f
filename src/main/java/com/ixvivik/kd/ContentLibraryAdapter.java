/*
 * Backs a list view of content descriptors. The constructor takes a master list mItems and shows
 * all of it, and the subject, grade, sort and text filters each rebuild mFilteredItems from
 * mItems, so one filter replaces the last instead of combining with it. getView binds each row
 * from mFilteredItems and sets its button state from ContentDownloadingState and from mOtherList,
 * which it matches by descriptor id. Rows are cached by descriptor id so that onDownloadEvent,
 * which may arrive off the UI thread, can update the row on screen from the UI thread. Download
 * clicks go back to the activity with the descriptor the row shows.
 */
package com.ixvivik.kd;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.main.kdtesla.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * アダプター
 *
 * Adapter for the content library list. It keeps the full list and the list currently shown,
 * and compares each row against a separate reference list to decide what the row's button
 * shows.
 */
public class ContentLibraryAdapter extends BaseAdapter implements ContentDownloadEventListener, Filterable{

	private ContentLibraryActivity mContainerActivity;

	/**
	 * Master list that every filter reads from. While no filter is active, mFilteredItems is this
	 * same list object, not a copy.
	 */
	private List<ContentDescriptor> mItems;
	/**
	 * Rows currently shown. getCount, getItem, getView and the click listener all index into this
	 * list.
	 */
	private List<ContentDescriptor> mFilteredItems;
	private ContentDescriptorList mOtherList;            // アプリ内で参照用（比較用）に保持します。本体とは別物です



	private LayoutInflater mInflater;
	private View.OnClickListener mOnClickListener;
	/**
	 * Maps a descriptor id to the holder of the row that currently shows it. getView fills it and
	 * onDownloadEvent reads it.
	 */
	private SparseArray<ViewHolder> mViewHolderCache;

	Filter listFilter;  //Filterクラスを継承したクラス

	public ContentLibraryAdapter(ContentLibraryActivity activity, List<ContentDescriptor> items,
									ContentDescriptorList otherList) {
		mContainerActivity = activity;
		mItems = items;	
		// Both fields start as the same list, and the filterDataSetBySubject(null) call below
		// keeps them that way while notifying observers.
		mFilteredItems = items;
		mOtherList = otherList;
		
		//フィルター処理を行う
		filterDataSetBySubject(null);

		mInflater = (LayoutInflater) mContainerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mViewHolderCache = new SparseArray<ViewHolder>();
		mOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button's tag is its row holder, and getView refreshes mPosition on every
				// bind, so the descriptor looked up here is the one the row shows now.
				ViewHolder holder = (ViewHolder) v.getTag();
				switch (v.getId()) {
				case R.id.button_download:
					mContainerActivity.onDownloadClick(v, holder,  mFilteredItems.get(holder.mPosition));
					break;
				}
			}
		};
	}

	/**
	 * Removes from the master list by index. An index outside 0..size-1 returns false and changes
	 * nothing. The shown list only changes when it is the same object as mItems, which is the case
	 * while no filter is active.
	 */
	public boolean remove(int position){
		boolean removeFlg = false;
		if(position >= 0 && position < mItems.size()){
			mItems.remove(position);
			removeFlg = true;
		}
		return removeFlg;
	}

	@Override
	public int getCount() {
		if(mFilteredItems != null){
			return mFilteredItems.size();
		}else{
			return 0;
		}

	}

	@Override
	public Object getItem(int position) {
		return mFilteredItems.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions in the filtered list, so the same descriptor gets a different id after
		// a filter change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = null;
		ViewHolder holder = null;
		final ContentDescriptor cd = mFilteredItems.get(position);

		// A new row is inflated and wired once: its button gets the shared listener and has the
		// holder as its tag. A recycled row reuses the holder stored in its view tag.
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContainerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			result = inflater.inflate(R.layout.content_library_item, parent, false);
			
			holder= new ViewHolder();
			holder.mBackground = (ImageView) result.findViewById(R.id.imageview_background);
			holder.mTextTitie = (TextView)result.findViewById(R.id.textview_content_title);
			holder.mTextTags = (TextView)result.findViewById(R.id.textview_content_tag);
			holder.mDownloadButton = (Button) result.findViewById(R.id.button_download);
			holder.mDownloadComplete = (ImageView) result.findViewById(R.id.imageView_download_complete);
			holder.mDownloading =	(ProgressBar)result.findViewById(R.id.progressBar_downloading);
			holder.mDownloadButton.setText(R.string.download);

			Log.i("DEBUG","convertView is null");
			holder.mDownloadButton.setOnClickListener(mOnClickListener);
			holder.mDownloadButton.setTag(holder);		

			result.setTag(holder);
		} else {
			result = convertView;
			holder = (ViewHolder) result.getTag();
		}
		
		// Keyed by descriptor id so onDownloadEvent can find the row that shows that descriptor. A
		// recycled row no longer shows the descriptor it was cached under.
		int staleIndex = mViewHolderCache.indexOfValue(holder);
		if (staleIndex >= 0) mViewHolderCache.removeAt(staleIndex);
		mViewHolderCache.append(cd.getId(), holder);

		holder.mTextTitie.setText((mFilteredItems.get(position)).getTitle());
		holder.mTextTags.setText((mFilteredItems.get(position)).getTags(mContainerActivity));

		int drawableHandle = 0;

		// Subjects are tested in the order SUBJECT_STR[2], [1], [3], [0], so a descriptor with
		// several subjects gets the first match in that order. One with none gets 0, which clears
		// any background left on a recycled row.
		if(mFilteredItems.get(position).isContainSubject(ContentDescriptor.SUBJECT_STR[2])){
			drawableHandle = R.drawable.contents_list_biology;

		}else if(mFilteredItems.get(position).isContainSubject(ContentDescriptor.SUBJECT_STR[1])){
			drawableHandle = R.drawable.contents_list_chemistry;

		}else if(mFilteredItems.get(position).isContainSubject(ContentDescriptor.SUBJECT_STR[3])){
			drawableHandle = R.drawable.contents_list_earthscience;

		}else if(mFilteredItems.get(position).isContainSubject(ContentDescriptor.SUBJECT_STR[0])){
			drawableHandle = R.drawable.contents_list_physics;

		}else{
			drawableHandle = 0;
		}
		holder.mBackground.setBackgroundResource(drawableHandle);

		// This must be set on every bind because recycled rows change position, and the click
		// listener reads it.
		holder.mPosition = position;

		// その他リストと照合
		if(true == ContentDownloadingState.getInstance().exist(cd)){
			Log.i("DEBUG","state confirm");
			// A descriptor listed in ContentDownloadingState shows the progress bar and is marked
			// downloaded, which also keeps it out of the not-yet-downloaded filter in
			// filterDataSet.
			holder.setProgressing();
			cd.setDownloaded();
		} else {
			// When no download is in progress, the descriptor is looked up in mOtherList by id. A
			// missing entry shows the download button, an equal entry hides the button, and an
			// unequal entry shows the button with the update label.
			ContentDescriptor otherItem = null;
			if (mOtherList != null) {
				otherItem = mOtherList.get(cd.getId());
			}
			if (otherItem == null) {
				// ローカル未Download
				holder.setComplete(false);
				// The label is reset here because a recycled row may still say update.
				holder.mDownloadButton.setText(R.string.download);
			} else if (cd.equals(otherItem)) {
				// ローカルは同じもの（最新）
				holder.setComplete(true);

			} else {
				// ローカルに最新でないものがある
				holder.setComplete(false);
				holder.mDownloadButton.setText(R.string.update);
			}
		}

		return result;
	}

	@Override
	public void onDownloadEvent(final int descriptorId, final boolean success) {
		// Views are touched only after switching to the UI thread. If no row currently shows
		// descriptorId, the cache has no holder, so the event changes nothing and the row gets its
		// state on its next getView.
		mContainerActivity.runOnUiThread( new Runnable() {
			@Override
				public void run() {
					ViewHolder holder = mViewHolderCache.get(descriptorId);
					if (holder != null) {
						holder.setComplete(success);
					}
			}
		});
		
	}

	static class ViewHolder{
		public int mPosition;
		public ImageView mBackground;
		public TextView mTextTitie;
		public TextView mTextTags;
		public Button mDownloadButton;
		public ImageView mDownloadComplete;
		public ProgressBar mDownloading;
		public View mItemRoot;
		
		/**
		 * After this method or setProgressing runs, exactly one of the button, the done mark and
		 * the progress bar is visible.
		 */
		public void setComplete(boolean isComplete) {
			if(isComplete){
				mDownloadButton.setVisibility(View.GONE);
				mDownloadComplete.setVisibility(View.VISIBLE);
				mDownloading.setVisibility(View.GONE);
			}else {
				mDownloadButton.setVisibility(View.VISIBLE);
				mDownloadComplete.setVisibility(View.GONE);
				mDownloading.setVisibility(View.GONE);
			}
		}
		
		public void setProgressing() {
			mDownloadButton.setVisibility(View.GONE);
			mDownloadComplete.setVisibility(View.GONE);
			mDownloading.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 科目別フィルター処理
	 * @param subjectstr
	 */
	public void filterDataSetBySubject(String subjectstr){
		// A null subject shows the master list itself. Otherwise the filter keeps, in master-list
		// order, each descriptor for which isContainSubject returns true.
		List<ContentDescriptor> filteredItems = new ArrayList<ContentDescriptor>();
		
		//フィルター処理
		if(subjectstr != null){
			for(int counter = 0;counter < mItems.size(); counter++){
				ContentDescriptor filteredCD = mItems.get(counter);
				if(true == filteredCD.isContainSubject(subjectstr)){
					filteredItems.add(filteredCD);
				}
			}
			mFilteredItems = filteredItems;
		}else{
			mFilteredItems = mItems;
		}
		//ListViewに通知
		notifyDataSetChanged();	
	}
	
	/**
	 * 学年別フィルター処理
	 * @param gradestr
	 */
	public void filterDataSetByGrade(String gradestr){
		// Works like the subject filter, but tests isContainGrade instead.
		List<ContentDescriptor> filteredItems = new ArrayList<ContentDescriptor>();
		
		//フィルター処理
		if(gradestr != null){
			for(int counter = 0;counter < mItems.size(); counter++){
				ContentDescriptor filteredCD = mItems.get(counter);
				if(true == filteredCD.isContainGrade(gradestr)){
					filteredItems.add(filteredCD);
				}
			}
			mFilteredItems = filteredItems;
		}else{
			mFilteredItems = mItems;
		}
		//ListViewに通知
		notifyDataSetChanged();	
	}
	
	/**
	 * Descriprorのリストを返します
	 * @return
	 */
	public List<ContentDescriptor> getFilteredItems(){
		// Returns the live shown list, which may be mItems itself.
		return mFilteredItems;
	}
	
	/**
	 * 各種フィルター処理
	 * @param filterstr
	 */
	public void filterDataSet(String filterstr, String searchStr) {
		// FILTER_STR[0] copies the master list and sorts the copy with ModifyDateDescCompare, and
		// FILTER_STR[1] keeps descriptors whose getDownloaded is false. Any other non-null value
		// leaves the new list empty. A null filterstr falls back to the subject filter with
		// searchStr, where null again means all items.
		List<ContentDescriptor> filteredItems = new ArrayList<ContentDescriptor>();
		if(filterstr != null){
			if (filterstr.equals(ContentDescriptor.FILTER_STR[0])) {
				// 日付順
				for (ContentDescriptor desc : mItems) {
					filteredItems.add(desc);
				}
				Collections.sort(filteredItems, new ContentDescriptor.ModifyDateDescCompare());
			} else if(filterstr.equals(ContentDescriptor.FILTER_STR[1])){
				// まだダウンロードしていないものを
				for (int i = 0; i < mItems.size(); i++) {
					if (!mItems.get(i).getDownloaded()) {
						filteredItems.add(mItems.get(i));
					}
				}
			} 

			mFilteredItems = filteredItems;
			notifyDataSetChanged();
		}else{
			// フィルター未指定の場合、科目で絞り込み
			filterDataSetBySubject(searchStr);
		}
	}

	@Override
	public Filter getFilter() {
		// Created on first request and reused after that.
		if(listFilter == null){
			listFilter =  new ListFilter();
		}
		return listFilter;
	}
	
	private class ListFilter extends Filter {
		/**
		 * Runs on the Filter's worker thread and keeps descriptors whose title or tags contain the
		 * constraint, ignoring case; for example, "cell" matches the title "Cell Division". A null
		 * or empty constraint returns the master list itself.
		 */
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults resultFR = new FilterResults();			
			//フィルター処理
			if(constraint != null && constraint.length() != 0){
				List<ContentDescriptor> filteredItems = new ArrayList<ContentDescriptor>();
				for(int counter = 0;counter < mItems.size(); counter++){
					ContentDescriptor filteredCD = mItems.get(counter);
					if(filteredCD.getTitle().toUpperCase().contains(constraint.toString().toUpperCase()) ||
						filteredCD.getTags(mContainerActivity).toUpperCase().contains(constraint.toString().toUpperCase())){
						filteredItems.add(filteredCD);
					}
				}
				resultFR.values = filteredItems;
				resultFR.count = filteredItems.size();
			}else{
				resultFR.values = mItems;		//継承
				resultFR.count = mItems.size();
			}	
			//values
			//values is used by the framework to get the data. 
		    //count  
			//count is used by the framework to detect changes. 
			return resultFR;
		}
	
		protected void publishResults(CharSequence constraint, FilterResults filteredResults) {
			// Runs on the UI thread: it swaps in the result, reports the data as changed or, when
			// nothing matched, as invalidated, and then has the activity refresh its count text.
			mFilteredItems = (List<ContentDescriptor>) filteredResults.values;
			
			//フィルター処理の結果を知らせる
			if(filteredResults.count > 0){
				notifyDataSetChanged();
			}else{
				notifyDataSetInvalidated();
			}
			//件数表示文字更新
			mContainerActivity.updateUI();
		}
	}
}
