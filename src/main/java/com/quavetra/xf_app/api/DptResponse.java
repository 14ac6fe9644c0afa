/*
 * Adds a list of Dept entries to the shared CommonResponse fields; the list stays null until set.
 */
package com.quavetra.xf_app.api;

import com.heqing.treeviewtest.bean.my_tree_view.Dept;

import java.util.List;

public class DptResponse extends CommonResponse {

    private List<Dept> dptList;

    public List<Dept> getDptList() {
        return dptList;
    }

    public void setDptList(List<Dept> dptList) {
        this.dptList = dptList;
    }
}
