/*
 * Stand-in of the Minecraft server: the start. "java -jar server-standin.jar [folder]" loads every
 * jar in <folder>/plugins (default folder: run) and reads console lines until stop.
 */
package standin;

import java.io.File;

public final class Main {

    private Main() {}

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "run");
        StandInServer server = new StandInServer(folder, System.out);
        server.print("server", "INFO", "Stand-in server in " + folder.getAbsolutePath()
                + " - type join <name>, op <name>, as <name> <command>, a command, or stop.");
        server.loadJars();
        server.enablePlugins();
        server.run(System.in);
    }
}
