/*
 * Lists the two export formats. fromCode maps code 0 to MSAFE and code 1 to TXT, and returns null
 * for any other code.
 */
package com.privavia.msafe.core;

import java.util.HashMap;
import java.util.Map;

public enum ExportFormat {
    MSAFE,
    TXT;

    private static final Map<Integer, ExportFormat> byCode = new HashMap<Integer, ExportFormat>() {
        {
            put(0, MSAFE);
            put(1, TXT);
        }
    };

    public static ExportFormat fromCode(int i) {
        return byCode.get(i);
    }
}
