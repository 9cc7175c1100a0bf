// Stand-in for the maker's wolf utilities: this host's address.
package cn.com.talrevex.wolf.utils;

public class NetUtils {

    public static String getLocalIp() {
        return cn.com.talrevex.boot.utils.NetUtils.getLocalIp();
    }
}
