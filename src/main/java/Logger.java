/**
 * The program log. Important lines (flag set) are marked.
 */
public final class Logger {
   public static void log(String msg, boolean important) {
      // Important lines are prefixed with "! ".
      System.out.println(important ? "! " + msg : msg);
   }
}
