package com.ixvivik.kd;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.main.kdtesla.R;

import java.util.ArrayList;

/**
 * Lists the HTML blocks found in the report, one row each with its HTML and an edit and a delete
 * button. A button hands the row's position back to ReportViewFragment.htmledit_by_listview,
 * which closes this dialog.
 */
public class HtmlEditListfragment extends DialogFragment {
    private ReportViewFragment mReportFragment;
    private ArrayList<HtmltagInfo> mHtmltagList;

    /**
     * Call this before showing the dialog. Positions index htmltagList.
     */
    public void init(ReportViewFragment reportFragment, ArrayList<HtmltagInfo> htmltagList) {
        mReportFragment = reportFragment;
        mHtmltagList = htmltagList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.htmleditlistfragment, container, false);

        ListView listView = (ListView) myView.findViewById(R.id.htmleditlist_listview);
        listView.setAdapter(new HtmltagListAdapter(inflater));

        myView.findViewById(R.id.btn_htmleditlist_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return myView;
    }

    private class HtmltagListAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        HtmltagListAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            return mHtmltagList.size();
        }

        @Override
        public Object getItem(int position) {
            return mHtmltagList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = mInflater.inflate(R.layout.htmleditlist_item, parent, false);
            }
            ((TextView) row.findViewById(R.id.htmleditlist_item_text)).setText(mHtmltagList.get(position).getHtmltagstr().trim());
            row.findViewById(R.id.htmleditlist_item_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mReportFragment.htmledit_by_listview(false, position, HtmlEditListfragment.this);
                }
            });
            row.findViewById(R.id.htmleditlist_item_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mReportFragment.htmledit_by_listview(true, position, HtmlEditListfragment.this);
                }
            });
            return row;
        }
    }
}
