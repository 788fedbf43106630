/*
 * Loads translated strings from a resource of UTF key/value pairs into a static table and answers
 * lookups from it. loadLocale chooses a bundle by index into the supported locales. It falls back
 * to index 1 when the index is out of range or that bundle's resource cannot be opened. Entries
 * accumulate across loads: a later bundle overwrites matching keys and keeps the rest.
 * currentLocaleIndex, indexOfLocale and nextLocale turn the device locale or the current index
 * into an index for loadLocale.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Localization {

               private Localization() {
               }

               public static void loadLocale( int idx) {
                      boolean loaded;
                      // A -1 from currentLocaleIndex for an unsupported device locale also lands
                      // here and becomes index 1.
                      if ((idx < 0) || (idx >= locales.length)) {
                             idx = 1;
                      }
                      loaded = loadBundle(ResourceLoader.resourcePath(locales[idx] + ".res"));
                      if (!loaded) {
                             loadBundle(ResourceLoader.resourcePath(locales[1] + ".res"));
                      }
               }

               private static boolean loadBundle( String file) {
                      InputStream is;
                      if ((is = GameLogic.getInstance().getClass().getResourceAsStream(file)) == null) {
                             return false;
                      }
                      try {
                             DataInputStream dis = new DataInputStream(is);
                             String k, t;

                             // readUTF never returns null, so the loop actually ends on
                             // EOFException at the end of the resource. A trailing key with no
                             // value is dropped.
                             while ((k = dis.readUTF()) != null ) {
                                    if ((t = dis.readUTF()) == null) break;
                                    strings.put(k, t);
                             }
                      } catch ( EOFException eofex) { // it is ok
                      } catch (IOException ioex) {
                      }
                      try {
                             is.close();
                      } catch (IOException ioex) {
                      }
                      // Reports success once the resource opened, even if a read error stopped it
                      // part way.
                      return true;
               }

              public static String lookup( String key) {
                       String s;
                       // A missing key is logged and answered with a placeholder rather than null,
                       // so callers can concatenate the result directly.
                       if ((s = (String) strings.get(key)) == null) {
                              MessageBox.appendLog("Not Found key: " + key);
                              return "NOTFOUND";
                       } else {
                              return s;
                       }
                }


                     //locale strings
                private static Hashtable strings = new Hashtable();

               protected static int nextLocale(int idx) {
                      // Cycles through the locales: with two entries, index 1 becomes 2 % 2 = 0.
                      return ++idx % locales.length;
                }

                protected static int indexOfLocale( String loc) {
                         for (int i = 0; i < locales.length; ++i) {
                                if (locales[i].equals(loc)) {
                                       return i;
                                }
                         }
                         return -1;
                  }

                protected static int currentLocaleIndex() {
                       String locale = System.getProperty("microedition.locale");
                       // Keeps only the language part of the property, for example "en-US" becomes
                       // "en".
                       return indexOfLocale(locale != null
                               ? locale.
                               substring(0, 2)
                               : locales[1]);
                }

                     //supported locales
                public final static String[] locales = { "en", "ru"};
 }
