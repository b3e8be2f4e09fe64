/*
 * Describes the login API endpoints: each constant joins a domain from the nested DomainEnum with
 * a path ending in "?", and keeps the path, an HTTP method and an optional content type. Callers
 * read the full address with getUrl and the method with getRequestType, which treats an unset
 * method as POST.
 */
package cn.mividor.loginsdk.model;

/**
 * 链接Link
 */
public enum UrlEnum {

    /**
     * 获取下载的GYT版本
     **/
    DOWNLOAD_GYT(DomainEnum.GYTURI.getDomainUrl(), "/oauth2/downloadInfo?", RequestType.GET),
    /**
     * 检测是否绑定了身份证和手机号
     **/
    GET_ACCOUNT_BIND_TIME(DomainEnum.GYTURI.getDomainUrl(), "/account/GetAccountBindInfo?", RequestType.GET);

    /**
     * 方法地址
     */
    public String endUrl;
    /**
     * 请求方式
     */
    private RequestType requestType;
    /**
     * url
     */
    private String url;
    /**
     * url 内容类型
     */
    private String urlContentType;

    /**
     * Base constructor that the others chain to; DOWNLOAD_GYT gets the GYTURI domain followed by
     * "/oauth2/downloadInfo?", so query parameters can be appended directly.
     */
    UrlEnum(String domainUrl, String endUrl) {
        this.url = domainUrl + endUrl;
        this.endUrl = endUrl;
    }

    UrlEnum(String domainUrl, String endUrl, RequestType requestType) {
        this(domainUrl, endUrl);
        this.requestType = requestType;
    }

    UrlEnum(String domainUrl, String endUrl, RequestType requestType,
            String urlContentType) {

        this(domainUrl, endUrl, requestType);
        this.urlContentType = urlContentType;
    }

    UrlEnum(String domainUrl, String endUrl, String urlContentType) {
        this(domainUrl, endUrl);
        this.endUrl = endUrl;
        this.urlContentType = urlContentType;
    }

    public String getEndUrl() {
        return endUrl;
    }

    /**
     * Both current constants set GET; a constant built without a RequestType returns POST here.
     */
    public RequestType getRequestType() {
        if (requestType == null) {
            return RequestType.POST;
        } else {
            return requestType;
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * Null for both current constants, since neither is built with a content type.
     */
    public String getUrlContentType() {
        return urlContentType;
    }

    /**
     * 链接地址
     *
     */
    enum DomainEnum {

        /**
         * 通用地址
         **/
      GYTURI("http://api.login.example");// 正式服api接口

        private String domainUrl;

        DomainEnum(String domainUrl) {
            this.domainUrl = domainUrl;
        }

        String getDomainUrl() {
            return domainUrl;
        }
    }

    public enum RequestType {
        POST, GET
    }
}
