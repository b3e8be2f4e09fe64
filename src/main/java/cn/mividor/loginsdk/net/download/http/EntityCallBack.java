package cn.mividor.loginsdk.net.download.http;

/**
 * 解析回调
 */
public interface EntityCallBack {
    /**
     * 解析回调
     * @param total
     * @param current
     * @param forceUpdate
     */
    void callBack(long total, long current, boolean forceUpdate);
}
