/*
 * Stand-in for the department tree view library (com.heqing.treeviewtest), which no registry
 * serves; written from HomeFragment's calls only. A department as a tree node: its id is its code,
 * its label its name.
 */
package com.heqing.treeviewtest.bean.my_tree_view;

public class Dept extends Node {
    private String dptCode;
    private String dptName;

    public Dept() {
    }

    public Dept(String dptCode, String dptName) {
        this.dptCode = dptCode;
        this.dptName = dptName;
    }

    public String getDptCode() {
        return dptCode;
    }

    public void setDptCode(String dptCode) {
        this.dptCode = dptCode;
    }

    public String getDptName() {
        return dptName;
    }

    public void setDptName(String dptName) {
        this.dptName = dptName;
    }

    @Override
    public Object get_id() {
        return dptCode;
    }

    @Override
    public String get_label() {
        return dptName;
    }
}
