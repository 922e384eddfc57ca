/*
 * Stand-in for the web translation service that Requesting names, which can't be reached here.
 * It serves on this machine only the three calls Translator makes, each answer computed from the
 * request: Translate puts each word or phrase of a small glossary into the target language and
 * passes the rest through; GetLanguagesForTranslate lists the codes it serves; GetLanguageNames
 * names them, one a line, in the locale's language. It serves HTTPS with the JVM's default key
 * store (javax.net.ssl.keyStore; the build makes one for 127.0.0.1 that the tests also trust).
 * Point the app at it with the system property Requesting.Base=127.0.0.1:<Port>.
 */
package translationservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public
class TranslationService {
  private static final String[] Codes = { "en", "zh-CHT", "zh-CHS", "ja", "ko" };
  
  // One row a language, in the order of Codes; a column is one word or phrase.
  private static final String[][] Glossary = {
    { "translate", "hello", "thank you", "good morning", "world", "." },
    { "翻譯", "你好", "謝謝", "早安", "世界", "。" },
    { "翻译", "你好", "谢谢", "早安", "世界", "。" },
    { "翻訳", "こんにちは", "ありがとう", "おはよう", "世界", "。" },
    { "번역하기", "안녕하세요", "감사합니다", "좋은 아침", "세계", "." },
  };
  
  // Names[locale][code]: each code's name in the locale's language.
  private static final String[][] Names = {
    { "English", "Chinese Traditional", "Chinese Simplified", "Japanese", "Korean" },
    { "英文", "繁體中文", "簡體中文", "日文", "韓文" },
    { "英语", "繁体中文", "简体中文", "日语", "朝鲜语" },
    { "英語", "中国語 (繁体字)", "中国語 (簡体字)", "日本語", "韓国語" },
    { "영어", "중국어 번체", "중국어 간체", "일본어", "한국어" },
  };
  
  private static final String Serialization = "http://schemas.microsoft.com/2003/10/Serialization/";
  
  private HttpsServer Server;
  
  public TranslationService(int Port) throws Exception {
    Server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Port), 0);
    Server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    Server.createContext("/v2/Http.svc/Translate", new Handler() {
      String Answer(Map<String, String> Query) {
        String Text = Query.get("text");
        int From = Code(Query.get("from")), To = Code(Query.get("to"));
        return Text == null || From < 0 || To < 0? null:
          "<string xmlns=\"" + Serialization + "\">" + Escape(Translate(Text, From, To)) + "</string>";
      }
    });
    // Whatever the query, this answers the same five codes, whereas the real service lists every
    // language it supports.
    Server.createContext("/V2/Http.svc/GetLanguagesForTranslate", new Handler() {
      String Answer(Map<String, String> Query) {
        StringBuilder Xml = new StringBuilder("<ArrayOfString xmlns=\"" + Serialization + "Arrays\">");
        for (String Code: Codes)
          Xml.append("<string>").append(Code).append("</string>");
        return Xml.append("</ArrayOfString>").toString();
      }
    });
    Server.createContext("/V1/Http.svc/GetLanguageNames", new Handler() {
      String Answer(Map<String, String> Query) {
        int Locale = Code(Query.get("locale"));
        return Locale < 0? null: String.join("\n", Names[Locale]);
      }
    });
    Server.start();
  }
  
  public int Port() {
    return Server.getAddress().getPort();
  }
  
  public void Stop() {
    Server.stop(0);
  }
  
  private static int Code(String Code) {
    return Arrays.asList(Codes).indexOf(Code);
  }
  
  /**
   * At each position the longest glossary entry of the source language that starts there (any
   * case) is replaced by the target language's; everything else passes through unchanged.
   */
  private static String Translate(String Text, int From, int To) {
    // Only the six glossary entries change and any other text comes back as sent, unlike the real
    // service, which translates free text.
    StringBuilder Translated = new StringBuilder();
    int Index = 0;
    while (Index < Text.length()) {
      int Found = -1;
      for (int Entry = 0; Entry < Glossary[From].length; Entry++) {
        String Word = Glossary[From][Entry];
        if (Text.regionMatches(true, Index, Word, 0, Word.length()) && (Found < 0 || Word.length() > Glossary[From][Found].length()))
          Found = Entry;
      }
      if (Found >= 0) {
        Translated.append(Glossary[To][Found]);
        Index += Glossary[From][Found].length();
      } else
        Translated.append(Text.charAt(Index++));
    }
    return Translated.toString();
  }
  
  private static String Escape(String Text) {
    return Text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
  
  /**
   * Answers a GET with the reply of Answer, or HTTP 400 where Answer gives null.
   */
  private abstract static class Handler implements HttpHandler {
    abstract String Answer(Map<String, String> Query);
    
    @Override
    public void handle(HttpExchange Exchange) throws IOException {
      Map<String, String> Query = new HashMap<String, String>();
      String Raw = Exchange.getRequestURI().getRawQuery();
      if (Raw != null)
        for (String Pair: Raw.split("&")) {
          int Equal = Pair.indexOf('=');
          if (Equal > 0)
            Query.put(URLDecoder.decode(Pair.substring(0, Equal), StandardCharsets.UTF_8), URLDecoder.decode(Pair.substring(Equal + 1), StandardCharsets.UTF_8));
        }
      String Answer = Answer(Query);
      byte[] Body = (Answer != null? Answer: "Bad request").getBytes(StandardCharsets.UTF_8);
      Exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
      Exchange.sendResponseHeaders(Answer != null? 200: 400, Body.length);
      try (OutputStream Stream = Exchange.getResponseBody()) {
        Stream.write(Body);
      }
    }
  }
}
