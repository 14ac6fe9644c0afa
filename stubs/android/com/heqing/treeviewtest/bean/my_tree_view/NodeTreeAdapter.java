/*
 * Stand-in for the department tree view library (com.heqing.treeviewtest), which no registry
 * serves; written from HomeFragment's calls only. Shows the nodes as rows indented by depth; a
 * tap on a row selects its node.
 */
package com.heqing.treeviewtest.bean.my_tree_view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedList;

public class NodeTreeAdapter extends BaseAdapter {

    public interface OnItemSelectListener {
        void onItemSelected(Node node);
    }

    private final LayoutInflater mInflater;
    private final LinkedList<Node> mNodes;
    private OnItemSelectListener mListener;

    public NodeTreeAdapter(Context context, ListView listView, LinkedList<Node> nodes) {
        mInflater = LayoutInflater.from(context);
        mNodes = nodes;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    mListener.onItemSelected(mNodes.get(position));
                }
            }
        });
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mNodes.size();
    }

    @Override
    public Object getItem(int position) {
        return mNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : mInflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        Node node = mNodes.get(position);
        view.setText(node.get_label());
        view.setPadding(32 + node.get_level() * 48, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        return view;
    }
}
