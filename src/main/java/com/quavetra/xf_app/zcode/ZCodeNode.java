/*
 * Pairs a ZCode with arbitrary data and a set of child nodes, forming the tree built by
 * ZCodeCollection; children stays null until a first child is added.
 */
package com.quavetra.xf_app.zcode;

import java.util.Set;

public class ZCodeNode implements Comparable {
    public ZCode code = null;
    public Object data = null;

    public Set<ZCodeNode> children = null;

    public ZCodeNode()
    {
        super() ;
    }

    public ZCodeNode(ZCode code, Object dat)
    {
        this.code = code;
        this.data= dat;
    }

    public ZCodeNode(String zcode, Object node) throws ZCodeException
    {
        this(new ZCode(zcode), node);
    }

    @Override
    public int compareTo(Object o) {
        // Nodes order by code alone, so sets treat nodes with equal codes as one.
        return this.code.compareTo(((ZCodeNode)o).code);
    }

    @Override
    public String toString() {
        return "ZCodeNode{" +
                "code=" + code +
                ", data=" + data +
                ", children=" + children +
                '}';
    }
}
