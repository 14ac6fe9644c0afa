/*
 * Builds a forest of ZCodeNode sets from a flat list. It sorts the nodes by code, then hangs each
 * node under the node found for its parent code. Nodes at the level of the first sorted code form
 * the root set. findNode locates a code by walking down the sets one level at a time, and
 * printTree writes the result depth-first to standard output.
 */
package com.quavetra.xf_app.zcode;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ZCodeCollection {
    public static Set<ZCodeNode> parseTree(List<ZCodeNode> ls) throws ZCodeException{
        Set<ZCodeNode> root = new TreeSet<ZCodeNode>();
        // Sorts the caller's list in place; ZCode's prefix ordering puts each parent before its
        // children, so the parent is already in the tree when they arrive.
        Collections.sort(ls);

        Integer level = -1;
        ZCodeNode pre = null;
        ZCodeNode father = null;
        for(int i=0; i < ls.size(); i++){
            ZCodeNode node = ls.get(i);
            if(level != -1
                    && node.code.getLevel() != level
            )
            {
                // 与上一个节点同一父节点时，直接沿用上次找到的父节点
                if(pre != null && node.code.sameParent(pre.code)){
                    // The previous node was a sibling, so the father found for it is reused
                    // without searching again.
                    add_child(father, node);
                }
                else{
                    father = findNode(root, node.code.getParent());
                    if(father != null){
                        add_child(father, node);
                    }
                    else{
                        // Thrown when no earlier node carries the parent code.
                        throw new ZCodeException("tree parse failed. "+ node.code );
                    }
                }

            }
            else{
                level = node.code.getLevel();
                // The root set is a TreeSet, so a node whose code equals one already present is
                // dropped.
                root.add(node);
            }

            System.out.println("add to tree: " + node.code);
            pre = ls.get(i);
        }

        return root;
    }



    private static void add_child(ZCodeNode node, ZCodeNode child) {
        if(node.children == null){
            node.children = new TreeSet<ZCodeNode>();
        }
        // Children are kept in code order, and duplicate codes are ignored in the same way.
        node.children.add(child);
    }

    public static ZCodeNode findNode(Set<ZCodeNode> root, ZCode zCode) throws ZCodeException {
        ZCodeNode rtn = null;
        // The path length fixes how many levels to walk: for target "00010002" under a level-0
        // root "0001", step 0 matches "0001" and descends into its children, and step 1 matches
        // "00010002" and returns it.
        ZCode[] path = zCode.getPath();

        int level = -1;
        if(root == null) return null;
        for(Iterator<ZCodeNode> iterator = root.iterator(); iterator.hasNext();){
            ZCodeNode first = iterator.next();
            level = first.code.getLevel();
            break;
        }

        // An empty root set leaves level at -1, so the lookup throws.
        if(level >= 0){
            out:
            for(int i= level; i < path.length; i ++){

                for(Iterator<ZCodeNode> iterator = root.iterator(); iterator.hasNext();){
                    ZCodeNode myNode = iterator.next();
                    if(myNode.code.IsAcient(zCode)){
                        if(i == path.length -1){
                            rtn = myNode;
                            break;
                        }
                        else{
                            root = myNode.children;
                            // A matching node without children ends the search with null.
                            if(root == null){
                                break out;
                            }
                        }
                    }
                }
            }
        }
        else{
            throw new ZCodeException("find node failed");
        }

        return rtn;
    }

    public static void printTree(Set<ZCodeNode> root) throws ZCodeException{
        if(root == null)
            return ;
        for(Iterator<ZCodeNode> iterator = root.iterator(); iterator.hasNext();){
            ZCodeNode myNode = iterator.next();
            String space = "";
            // Four spaces of indent per level.
            for(int j = 0; j < myNode.code.getLevel()*4; j ++){
                space += " ";
            }

            System.out.println(space + " -> " + myNode.code + ", data: " + myNode.data );
            if(myNode.children != null){
                printTree(myNode.children);
            }
        }
    }

}
