/*
 * Keeps a target count of children under /workers in ZooKeeper by watching both /workers and
 * /nodes and, whenever workers fall short, creating ephemeral sequential task znodes under the
 * tasks path of sorted nodes in round-robin order. Callers connect first, then start watching,
 * then block in run until the session dies, then close. Watch callbacks and the health check are
 * synchronized on this instance, and every event is echoed to the console and appended to a log
 * file.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

public class Autohealer implements Watcher {
    private static final String ZOOKEEPER_ADDRESS = System.getProperty("zookeeper.address", "192.168.184.103:2181");
    private static final int SESSION_TIMEOUT = 3000;
    private static final String WORKERS_PATH = "/workers";
    private static final String NODES_PATH = "/nodes";
    private static final String LOG_FILE = "cluster_events.log";

    private final int numberOfWorkers;
    private ZooKeeper zooKeeper;
    /**
     * Survives across rebalances so round-robin continues where the last one stopped.
     */
    private int nodeIndex = 0;
    /**
     * Set when a check throws, so the next SyncConnected event reruns it.
     */
    private boolean healthCheckFailed = false;

    public Autohealer(int numberOfWorkers, String pathToProgram) {
        this.numberOfWorkers = numberOfWorkers;
    }

    public void connectToZookeeper() throws IOException {
        this.zooKeeper = new ZooKeeper(ZOOKEEPER_ADDRESS, SESSION_TIMEOUT, this);
    }

    /**
     * Needs connectToZookeeper first; both parents must exist before getChildren can watch them.
     */
    public void startWatching() throws KeeperException, InterruptedException {
        ensurePathExists(WORKERS_PATH);
        ensurePathExists(NODES_PATH);
        logEvent("Autohealer started. Monitoring cluster for " + numberOfWorkers + " workers.");
        checkHealthAndRebalance();
    }

    /**
     * If another client creates the path between the check and the create, the create throws
     * NodeExistsException to the caller.
     */
    private void ensurePathExists(String path) throws KeeperException, InterruptedException {
        if (zooKeeper.exists(path, false) == null) {
            zooKeeper.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        }
    }

    @Override
    public synchronized void process(WatchedEvent event) {
        // None events report session state; children-change watches fire once and are re-armed by
        // the next check.
        switch (event.getType()) {
            case None:
                if (event.getState() == Event.KeeperState.SyncConnected) {
                    System.out.println("Successfully connected to Zookeeper");
                    if (healthCheckFailed) {
                        checkHealthAndRebalance();
                    }
                }
                break;
            case NodeChildrenChanged:
                logEvent("Change detected in cluster (Nodes or Workers changed).");
                checkHealthAndRebalance();
                break;
            default:
                break;
        }
    }

    private synchronized void checkHealthAndRebalance() {
        healthCheckFailed = false;
        try {
            // Passing this re-registers the one-shot watch on each parent every time the check
            // runs.
            List<String> currentWorkers = zooKeeper.getChildren(WORKERS_PATH, this);
            List<String> availableNodes = zooKeeper.getChildren(NODES_PATH, this);

            int currentCount = currentWorkers.size();
            int nodesCount = availableNodes.size();

            System.out.println("Status: Workers = " + currentCount + ", Nodes = " + nodesCount);

            // Only a shortfall is healed; extra workers are left alone.
            if (currentCount < numberOfWorkers) {
                if (nodesCount == 0) {
                    logEvent("CRITICAL: All physical nodes are down! Cannot heal cluster.");
                    return;
                }

                logEvent("Healing required: " + currentCount + "/" + numberOfWorkers + " workers active.");
                // A target of 5 with 3 workers gives 2 launches.
                int workersToLaunch = numberOfWorkers - currentCount;
                distributeWorkers(workersToLaunch, availableNodes);
            }

        } catch (KeeperException | InterruptedException e) {
            // A failed check may leave a watch unset, so it is redone once the connection is back.
            healthCheckFailed = true;
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag cleared when the exception was thrown.
                Thread.currentThread().interrupt();
            }
            logEvent("Error during health check: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void distributeWorkers(int count, List<String> nodes) throws KeeperException, InterruptedException {
        // Sorts the list in place so the modulo maps to a stable order: nodes [b,a,c] become
        // [a,b,c], and with nodeIndex 4 and count 2 the picks are b then c.
        Collections.sort(nodes);

        for (int i = 0; i < count; i++) {
            String targetNode = nodes.get(nodeIndex % nodes.size());
            nodeIndex++;

            sendLaunchCommand(targetNode);
        }
    }

    private void sendLaunchCommand(String nodeName) throws KeeperException, InterruptedException {
        String taskPath = NODES_PATH + "/" + nodeName + "/tasks";
        ensurePathExists(taskPath);

        // Ephemeral sequential nodes get a unique counter suffix and disappear when this session
        // ends.
        String taskNode = zooKeeper.create(taskPath + "/task_", new byte[0],
                ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);

        // The text after the last slash is the generated task name.
        logEvent("Scheduled new worker on node: " + nodeName + " (Task ID: " + taskNode.substring(taskNode.lastIndexOf("/") + 1) + ")");
    }

    private void logEvent(String message) {
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String logMessage = "[" + timestamp + "] " + message;

        System.out.println(logMessage); // Add it to the app console

        // Opens in append mode on each call; a write failure is only reported on stderr.
        try (FileWriter fw = new FileWriter(LOG_FILE, true);
             PrintWriter out = new PrintWriter(fw)) { // Add to a file
            out.println(logMessage);
        } catch (IOException e) {
            System.err.println("Could not write to log file: " + e.getMessage());
        }
    }

    public void run() throws InterruptedException {
        synchronized (zooKeeper) {
            while (zooKeeper.getState().isAlive()) {
                // Nothing shown notifies this monitor, so the 5-second timeout is what lets the
                // loop notice a closed or expired session.
                zooKeeper.wait(5000);
            }
        }
    }

    public void close() throws InterruptedException {
        // Ending the session also removes every ephemeral task node it created.
        zooKeeper.close();
    }
}
