// Stand-in for the talrevex-boot framework: this host's address.
package cn.com.talrevex.boot.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtils {

    public static String getLocalIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
