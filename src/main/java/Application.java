/**
 * Reads the worker count and worker program path from the command line, exiting with status 1
 * unless there are exactly two arguments, then connects, watches, runs and closes an Autohealer.
 */
public class Application {
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.out.println("Usage: Application <number of workers> <path to worker program>");
            System.exit(1);
        }
        Autohealer autohealer = new Autohealer(Integer.parseInt(args[0]), args[1]);
        autohealer.connectToZookeeper();
        autohealer.startWatching();
        autohealer.run();
        autohealer.close();
    }
}
