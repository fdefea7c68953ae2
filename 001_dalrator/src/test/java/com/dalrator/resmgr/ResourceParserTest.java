/*
 * Checks the key=value parsing of AbstractResourceMgr through a subclass that loads
 * parser-test.properties; the expected values are the ones that file supplies.
 */
package com.dalrator.resmgr;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The key=value parser every resource manager loads its file with. */
class ResourceParserTest {

    /**
     * Exists only to name the resource file for the abstract base class.
     */
    static class TestResMgr extends AbstractResourceMgr {
        TestResMgr() { super("parser-test.properties"); }
    }

    @Test
    void linesSplitAtTheFirstOperatorAndTheLastValueWins() {
        TestResMgr r = new TestResMgr();
        assertEquals("a=b", r.getResourceString("split"));
        assertEquals(7600, r.getResourceInt("port"));
        // A key that the parser never stored reads back as the empty string.
        assertEquals("", r.getResourceString("# a comment line without the operator"));
    }

    @Test
    void tokensAreReplacedAndBadNumbersFallBackToTheDefault() {
        TestResMgr r = new TestResMgr();
        ArrayList<StringBuffer> tokens = new ArrayList<>(Arrays.asList(new StringBuffer("2"), new StringBuffer("kvm")));
        assertEquals("Host 2 on kvm", r.getResourceString("title", tokens));
        // A value that cannot be parsed as a number, and a key that is absent, both return the
        // default passed in.
        assertEquals(5, r.getResourceInt("bad.port", 5));
        assertEquals(9, r.getResourceInt("missing", 9));
    }
}
