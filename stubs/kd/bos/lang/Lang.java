// Stand-in for the platform: the languages a request can carry; get() is the current request's language.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, zh_TW, en_US, ar_001;

    public static Lang get() {
        return RequestContext.getOrCreate().getLang();
    }
}
