/*
 * Stand-in for the department tree view library (com.heqing.treeviewtest), which no registry
 * serves; written from HomeFragment's calls only.
 */
package com.heqing.treeviewtest.bean.my_tree_view;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NodeHelper {

    /**
     * Tree order: each node followed by its children, with its depth set. A node whose parent is
     * not in the list is a root.
     */
    public static List<Node> sortNodes(List<Node> nodes) {
        Set<Object> ids = new HashSet<>();
        for (Node node : nodes) {
            ids.add(node.get_id());
        }
        List<Node> sorted = new ArrayList<>();
        for (Node node : nodes) {
            if (!ids.contains(node.get_parentId())) {
                addWithChildren(sorted, nodes, node, 0);
            }
        }
        return sorted;
    }

    private static void addWithChildren(List<Node> sorted, List<Node> nodes, Node node, int level) {
        node.set_level(level);
        sorted.add(node);
        for (Node child : nodes) {
            if (node.get_id().equals(child.get_parentId())) {
                addWithChildren(sorted, nodes, child, level + 1);
            }
        }
    }
}
