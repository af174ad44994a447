// Stand-in for the platform: an enabled language (number such as zh_CN, name, whether it is the default one).
package kd.bos.inte.api;

public class EnabledLang {

    public String number;
    public String name;
    public boolean isDefault;

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean getIsDefault() {
        return isDefault;
    }
}
