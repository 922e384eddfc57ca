/*
 * Fetches translations and language lists from a web service over HTTP GET and parses the XML
 * replies. Each reply must be a single <string> element or an <ArrayOfString> of <string>
 * elements. Request URLs come from Requesting, and Set fills the language pair that Translate
 * uses. The Async methods run the blocking work on a new daemon thread each and post the result
 * through the caller's Handler, so Asyncable callbacks run on that Handler's thread.
 */
package com.talmeTor.OnScreenTranslator;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public
class Translator {
  public String FromLanguage;
  public String ToLanguage;
  
  private Asyncable EndUser;
  
  /**
   * Pairs a display name with a language code. toString gives "Name(code)", or just the code when
   * the name is null.
   */
  public static class LanguageDisplay {
    public String Name;
    public String Value;
    public LanguageDisplay(String Name, String Value) {
      this.Name = Name;
      this.Value = Value;
    }
    @Override
    public String toString() {
      return Name != null? Name + "(" + Value + ")": Value;
    }
  }
  
  /**
   * Callbacks that receive results. TranslateFinished also gets the text that was sent, so the
   * receiver can tell which request an answer belongs to.
   */
  public interface Asyncable {
    public void GetSupportedLanguagesFinished(LanguageDisplay[] SupportedLanguages, String DisplayLanguage);
    public void TranslateFinished(String Translated, String Text);
  }
  
  /**
   * Internal codes for the parser events XmlNext reports; any other event or a parser exception
   * maps to XmlFails.
   */
  private static final int XmlFails = -1;
  private static final int XmlEndDocument = 1;
  private static final int XmlStartTag = 16;
  private static final int XmlText = 32;
  private static final int XmlEndTag = 64;
  
  public Translator(Asyncable EndUser) {
    this.EndUser = EndUser;
  }
  
  public void Set(String FromLanguage, String ToLanguage) {
    this.FromLanguage = FromLanguage;
    this.ToLanguage = ToLanguage;
  }
  
  /**
   * Returns a namespace-aware parser set to the start of Text, or null if it cannot be created or
   * is not at START_DOCUMENT.
   */
  private XmlPullParser XmlRead(String Text) {
    XmlPullParser XmlCursor;
    
    try {
      XmlPullParserFactory XmlFactory = XmlPullParserFactory.newInstance();
      XmlFactory.setNamespaceAware(true);
      XmlCursor = XmlFactory.newPullParser();
      XmlCursor.setInput(new StringReader(Text));
      
      if (XmlCursor.getEventType() != XmlPullParser.START_DOCUMENT)
        XmlCursor = null;
    } catch (XmlPullParserException Exception) {
      Exception.printStackTrace();
      XmlCursor = null;
    }
    
    return XmlCursor;
  }
  
  private int XmlNext(XmlPullParser XmlCursor) {
    int XmlType;
    
    try {
      switch (XmlCursor.next()) {
        case XmlPullParser.END_DOCUMENT:
        XmlType = XmlEndDocument;
        break;
        case XmlPullParser.START_TAG:
        XmlType = XmlStartTag;
        break;
        case XmlPullParser.END_TAG:
        XmlType = XmlEndTag;
        break;
        case XmlPullParser.TEXT:
        XmlType = XmlText;
        break;
        default:
        XmlType = XmlFails;
      }
    } catch (Exception Exception) {
      XmlType = XmlFails;
    }
    
    return XmlType;
  }
  
  /**
   * Sends a GET to the URL in Question and returns the body with its lines joined by "\n", which
   * drops a trailing newline: "a\nb\n" becomes "a\nb". An empty body gives "", any failure gives
   * null, and the reader is closed in every case.
   */
  private String Submit(String Question) {
    String Answer;
    
    StringBuilder Content = null;
    BufferedReader Reader = null;
    try {
      HttpGet Request = new HttpGet(Question);
    
      HttpClient Client = new DefaultHttpClient();
      HttpResponse Response = Client.execute(Request);
      HttpEntity Entity = Response.getEntity();
      InputStream Stream = Entity.getContent();
      Reader = new BufferedReader(new InputStreamReader(Stream));
      
      String Line;
      String Separator = "";
      Content = new StringBuilder();
      while ((Line = Reader.readLine()) != null) {
        Content.append(Separator).append(Line);
        Separator = "\n";
      }
    } catch (Exception Exception) {
      Exception.printStackTrace();
      Content = null;
    } finally {
      if (Reader != null)
        try {
        Reader.close();
      } catch (IOException Exception) {
        Exception.printStackTrace();
      }
    }
    Answer = Content != null? Content.toString(): null;
    
    return Answer;
  }
  
  /**
   * Expects the cursor on a <string> start tag (case-insensitive), then exactly one text event and
   * the matching end tag; on success it leaves the cursor on that end tag. An empty element yields
   * null because the event after the start tag is not TEXT.
   */
  private String GetString(XmlPullParser XmlCursor) {
    String Value;
    
    try {
      if (XmlCursor.getEventType() == XmlPullParser.START_TAG && XmlCursor.getName().toLowerCase().equals("string") &&
        XmlCursor.next() == XmlPullParser.TEXT) {
        String Text = XmlCursor.getText();
        if (XmlCursor.next() == XmlPullParser.END_TAG && XmlCursor.getName().toLowerCase().equals("string"))
          Value = Text;
        else
          Value = null;
      } else
        Value = null;
    } catch (Exception Exception) {
      Exception.printStackTrace();
      Value = null;
    }
    
    return Value;
  }
  
  /**
   * Walks the <string> children in order and stops at the first event that is not a <string> start
   * tag. A result is returned only if that event is the closing ArrayOfString tag and every item
   * parsed.
   */
  private String[] GetStrings(XmlPullParser XmlCursor) {
    String[] Values;
    
    try {
      if (XmlCursor.getEventType() == XmlPullParser.START_TAG && XmlCursor.getName().toLowerCase().equals("arrayofstring")) {
        ArrayList<String> Items = new ArrayList<String>();
        while (XmlCursor.next() == XmlPullParser.START_TAG && XmlCursor.getName().toLowerCase().equals("string")) {
          String Item = GetString(XmlCursor);
          if (Item != null)
            Items.add(Item);
          else {
            Items = null;
            break;
          }
        }
        if (Items != null && XmlCursor.getEventType() == XmlPullParser.END_TAG && XmlCursor.getName().toLowerCase().equals("arrayofstring"))
          Values = Items.toArray(new String[Items.size()]);
        else
          Values = null;
      } else
        Values = null;
    } catch (Exception Exception) {
      Values = null;
    }
    
    return Values;
  }
  
  private String GetMonoString(String Question) {
    String Value;
    
    String Answer = Submit(Question);
    if (Answer != null) {
      XmlPullParser XmlCursor = XmlRead(Answer);
      // The root element must be the first event after the document start, and only the end of the
      // document may follow it.
      if (XmlCursor != null && XmlNext(XmlCursor) == XmlStartTag) {
        Value = GetString(XmlCursor);
        
        if (XmlNext(XmlCursor) != XmlEndDocument)
          Value = null;
      } else
        Value = null;
    } else
      Value = null;
    
    return Value;
  }
  
  private String[] GetMultiString(String Question) {
    String[] Values;
    
    String Answer = Submit(Question);
    if (Answer != null) {
      XmlPullParser XmlCursor = XmlRead(Answer);
      if (XmlCursor != null && XmlNext(XmlCursor) == XmlStartTag) {
        Values = GetStrings(XmlCursor);
        
        if (XmlNext(XmlCursor) != XmlEndDocument)
          Values = null;
      } else
        Values = null;
    } else
      Values = null;
    
    return Values;
  }
  
  public LanguageDisplay[] GetSupportedLanguages(String DisplayLanguage) {
    LanguageDisplay[] SupportedLanguages;
    
    // Names are matched to codes by line position. A code with no matching line gets a null name
    // and displays as the bare code. If either request fails, the result is null.
    String[] Codes = GetMultiString(Requesting.LanguageCodes());
    String Names = Submit(Requesting.LanguageNames(DisplayLanguage));
    
    String[] DisplayLanguages = Names != null? Names.split("\n"): null;
    
    // Name lines beyond the code count are ignored.
    SupportedLanguages = Codes != null && DisplayLanguages != null? new LanguageDisplay[Codes.length]: null;
    int CodeCount = SupportedLanguages != null? Codes.length: 0;
    int NameCount = SupportedLanguages != null? DisplayLanguages.length: 0;
    for (int Index = 0; Index < CodeCount; Index++)
      SupportedLanguages[Index] = new LanguageDisplay(Index < NameCount? DisplayLanguages[Index]: null, Codes[Index]);
    
    return SupportedLanguages;
  }
  
  /**
   * Returns null if both attempts fail.
   */
  public String Translate(String Text) {
    String Translated;
    
    Translated = GetMonoString(Requesting.Translate(Text, FromLanguage, ToLanguage));
    // A null or unchanged result triggers one retry with the languages swapped. For example, with
    // en to de, if the reply equals the input, the de to en reply is returned instead.
    if (Translated == null || Translated.equals(Text))
      Translated = GetMonoString(Requesting.Translate(Text, ToLanguage, FromLanguage));
    
    return Translated;
  }
  
  /**
   * Each request gets its own thread; as a daemon, it does not keep the VM alive while blocked on
   * the network.
   */
  private void Start(Thread Operation) {
    Operation.setDaemon(true);
    Operation.start();
  }
  
  public void AsyncGetSupportedLanguages(String DisplayLanguage, Handler Event) {
    Start(new Thread(new AsynchronousGetSupportedLanguage(DisplayLanguage, Event)));
  }
  
  public void AsyncTranslate(String Text, Handler Event) {
    Start(new Thread(new AsynchronousTranslate(Text, Event)));
  }
  
  public class AsynchronousGetSupportedLanguage
  implements Runnable {
    private String DisplayLanguage;
    private Handler Event;
    
    public AsynchronousGetSupportedLanguage(String DisplayLanguage, Handler Event) {
      this.DisplayLanguage = DisplayLanguage;
      this.Event = Event;
    }
    
    private class Finished
    implements Runnable {
      
      private LanguageDisplay[] SupportedLanguages;
      
      public Finished(LanguageDisplay[] SupportedLanguages) {
        this.SupportedLanguages = SupportedLanguages;
      }
      @Override
      public void run() {
        EndUser.GetSupportedLanguagesFinished(SupportedLanguages, DisplayLanguage);
      }
    }
    
    @Override
    public void run() {
      // Runs on the worker thread; the Finished wrapper carries the result over to the Handler's
      // thread.
      LanguageDisplay[] SupportedLanguages = GetSupportedLanguages(DisplayLanguage);
      Event.post(new Finished(SupportedLanguages));
    }
  }
  
  public class AsynchronousTranslate
  implements Runnable {
    private String Text;
    private Handler Event;
    
    public AsynchronousTranslate(String Text, Handler Event) {
      this.Text = Text;
      this.Event = Event;
    }
    
    private class Finished
    implements Runnable {
      
      private String Translated;
      
      public Finished(String Translated) {
        this.Translated = Translated;
      }
      @Override
      public void run() {
        // Passes back the original Text with the result, so TranslateFinished can compare it with
        // the current input.
        EndUser.TranslateFinished(Translated, Text);
      }
    }
    
    @Override
    public void run() {
      String Translated = Translate(Text);
      Event.post(new Finished(Translated));
    }
  }
}
