/*
 * Joins the strings in order through one StringBuilder; a null element adds the text "null".
 */
package unnamed;

public class StringConcat {

    public static final String concatAll(String... concatPath) {
        StringBuilder sb = new StringBuilder(256);
        for (String s : concatPath) {
            sb.append(s);
        }
        String res = sb.toString();
        sb.setLength(0);
        return res;
    }
}
