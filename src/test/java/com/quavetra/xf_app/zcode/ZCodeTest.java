/*
 * Checks the hierarchical code type: how a number becomes four base-62 digits per level, how
 * levels are added, read and climbed, and which values and strings are refused. It also checks how
 * a shuffled flat list of coded nodes is built into an ordered tree and searched.
 */
package com.quavetra.xf_app.zcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Hierarchical codes. */
public class ZCodeTest {

    @Test
    public void valuesAndLevels() throws Exception {
        // 62 = 1 × 62 + 0, so the single four-digit group reads 0, 0, 1, 0.
        ZCode code = new ZCode(62);
        assertEquals("0010", code.toString());
        code.addChild(5);
        assertEquals("00100005", code.getCode());
        assertEquals(1, code.getLevel());
        assertEquals(5, code.getLevelValue());
        assertEquals("0010", code.getParent().getCode());
        assertEquals("0000", new ZCode("0010").getParent().getCode());

        code.add(56);
        // add changes only the last level's value: 5 + 56 = 61, the highest digit, z.
        assertEquals("0010000z", code.getCode());
        ZCode top = new ZCode();
        // 62^4 − 1 = 14,776,335 fills all four digits of a level, so adding 1 more overflows.
        top.add(14_776_335);
        assertEquals("zzzz", top.getCode());
        assertThrows(ZCodeException.class, () -> top.add(1));
        assertThrows(ZCodeException.class, () -> new ZCode().add(14_776_336));
        // 62 − 63 = −1 falls below zero and is refused as well.
        assertThrows(ZCodeException.class, () -> new ZCode("0010").add(-63));
        assertThrows(ZCodeException.class, () -> new ZCode("00#0").getLevelValue());
        // A code must be whole four-character groups made only of valid digits.
        assertThrows(ZCodeException.class, () -> new ZCode("001"));
    }

    private static List<ZCodeNode> nodes(String... codes) throws ZCodeException {
        List<ZCodeNode> nodes = new ArrayList<>();
        for (String code : codes) {
            nodes.add(new ZCodeNode(code, "dpt " + code));
        }
        // The list is shuffled so that parseTree cannot rely on the input being in
        // parent-before-child order.
        Collections.shuffle(nodes);
        return nodes;
    }

    private static List<String> codes(Set<ZCodeNode> nodes) {
        List<String> codes = new ArrayList<>();
        for (ZCodeNode node : nodes) {
            codes.add(node.code.getCode());
        }
        return codes;
    }

    @Test
    public void treeIsBuiltAndSearched() throws Exception {
        Set<ZCodeNode> root = ZCodeCollection.parseTree(nodes("0002", "00010002", "0001", "000100020001", "00010001", "00020001"));
        // The returned set iterates in code order, whatever order the input came in.
        assertEquals(Arrays.asList("0001", "0002"), codes(root));
        ZCodeNode first = root.iterator().next();
        assertEquals(Arrays.asList("00010001", "00010002"), codes(first.children));

        ZCodeNode found = ZCodeCollection.findNode(root, new ZCode("000100020001"));
        assertEquals("dpt 000100020001", found.data);
        assertNull(ZCodeCollection.findNode(root, new ZCode("000100030001")));
        ZCodeCollection.printTree(root);

        // Building fails when a node's parent code, here 00010001, is not in the list.
        assertThrows(ZCodeException.class, () -> ZCodeCollection.parseTree(nodes("0001", "000100010001")));
    }
}
