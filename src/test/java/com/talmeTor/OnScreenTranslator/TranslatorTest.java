/*
 * Calls Translator directly against a local server started before and stopped after each test,
 * with the class itself as the Asyncable that receives results. The async call gets a Handler on
 * the main looper, so the test pumps that looper with Await until Supported is set.
 */
package com.talmeTor.OnScreenTranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import translationservice.TranslationService;

@RunWith(HttpClientTestRunner.class)
public class TranslatorTest implements Translator.Asyncable {
  private TranslationService Service;
  private Translator.LanguageDisplay[] Supported;
  private String Display;

  @Before
  public void Start() throws Exception {
    Service = new TranslationService(0);
    System.setProperty("Requesting.Base", "127.0.0.1:" + Service.Port());
  }

  @After
  public void Stop() {
    Service.Stop();
    System.clearProperty("Requesting.Base");
  }

  public void GetSupportedLanguagesFinished(Translator.LanguageDisplay[] SupportedLanguages, String DisplayLanguage) {
    Supported = SupportedLanguages;
    Display = DisplayLanguage;
  }

  public void TranslateFinished(String Translated, String Text) {}

  @Test
  public void SupportedLanguagesAreNamedInTheDisplayLanguage() throws Exception {
    // Names come back in the display language, Traditional Chinese here, each as name followed by
    // its code in parentheses.
    new Translator(this).AsyncGetSupportedLanguages("zh-CHT", new Handler(Looper.getMainLooper()));
    MainScreenTest.Await(() -> Supported == null);
    assertEquals("zh-CHT", Display);
    assertEquals(5, Supported.length);
    assertEquals("英文(en)", Supported[0].toString());
    assertEquals("韓文(ko)", Supported[4].toString());
  }

  @Test
  public void RefusedOrUnreachableServiceGivesNull() {
    Translator Bridge = new Translator(this);
    // The server knows no code xx, so it answers 400 and Translate gives null. Once the server is
    // stopped the connection fails, and GetSupportedLanguages also gives null.
    Bridge.Set("en", "xx");
    assertNull(Bridge.Translate("hello"));
    Service.Stop();
    assertNull(Bridge.GetSupportedLanguages("en"));
  }
}
