/*
 * Stand-in for the department tree view library (com.heqing.treeviewtest), which no registry
 * serves; written from HomeFragment's calls only. A node of the tree: its id, its label, its
 * parent's id and its depth.
 */
package com.heqing.treeviewtest.bean.my_tree_view;

public abstract class Node {
    private Object parentId;
    private int level;

    public abstract Object get_id();

    public abstract String get_label();

    public Object get_parentId() {
        return parentId;
    }

    public void setParentId(Object parentId) {
        this.parentId = parentId;
    }

    public int get_level() {
        return level;
    }

    void set_level(int level) {
        this.level = level;
    }
}
