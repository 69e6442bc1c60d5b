package com.zenteno.artisto.fragment.adapter;

import java.util.Locale;

/**
 * enumeration for country or lang ISO codes
 * RU, BEL, UZB, KAZ, GEORGIA, AZE, KYRG, TAJ, ARM, UKRAINE
 */
public enum CisCountries {
  RUSSIA("ru","RU"),
  BEL("be","BY"),
  UZB("uz","UZ"),
  KAZ("kk","KZ"),
  GEORGIA("ka","GE"),
  AZE("az","AZ"),
  KYRG("ky","KG"),
  TAJ("tg","TJ"),
  ARM("hy","AM"),
  UKRAINE("uk","UA");

  private final String mCountry;
  private final String mLang;

  CisCountries(String lang, String country){
    mCountry = country;
    mLang = lang;
  }

  /**
   * Either the language or the country is enough, compared without case. For example, "en_KZ"
   * matches by country and "ru_US" matches by language.
   */
  public static boolean isCisCountry(Locale locale) {
    boolean result = false;
    for (CisCountries country : values()) {
      if (country.mLang.equalsIgnoreCase(locale.getLanguage()) ||
          country.mCountry.equalsIgnoreCase(locale.getCountry())) {
        result = true;
        break;
      }
    }
    return result;
  }
}
