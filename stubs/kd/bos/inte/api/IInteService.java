// Stand-in for the platform: the languages enabled for multilingual data.
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {

    List<EnabledLang> getMultiLangEnabledLang();
}
