// Stand-in for the maker's wolf utilities: random ids.
package cn.com.talrevex.wolf.utils;

import java.util.UUID;

public class UUIDUtils {

    public static String createUUID() {
        return UUID.randomUUID().toString();
    }
}
