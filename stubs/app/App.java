/*
 * Stand-in for the installed program that the updater starts; it is not part of this project.
 * It prints its arguments and appends them, as one line, to app-runs.txt in its folder.
 */
import java.io.FileWriter;

public class App {

    public static void main(String[] args) throws Exception {
        StringBuilder line = new StringBuilder("java");
        for (int i = 0; i < args.length; i++) {
            line.append(' ').append(args[i]);
        }
        line.append(" app.mode=").append(System.getProperty("app.mode"));
        System.out.println(line);
        FileWriter out = new FileWriter("app-runs.txt", true);
        out.write(line + "\n");
        out.close();
    }

}
