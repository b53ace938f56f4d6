// Text table: the strings of the current language, filled by the loader.
public final class Texts {

   public static String[] strings;
}
