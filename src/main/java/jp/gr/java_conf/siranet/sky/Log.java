/*
 * Logging hooks that ignore their arguments and always return 0.
 */
package jp.gr.java_conf.siranet.sky;

final class Log {
    static int log(String msg) {
        return 0;
    }

    static int logWithTag(String tag, String msg) {
        return 0;
    }

}
