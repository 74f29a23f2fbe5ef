// Stand-in for the game's online score server, which is not part of this build.
// Plain Java SE: answers the GET requests ScoreUploader sends,
// /MAXX/R/<name>/<game>/<score>, and keeps the scores it is sent in memory.
// Run: java ScoreServer <port>   (runs until killed)

import java.io.*;
import java.net.*;
import java.util.*;

public class ScoreServer implements Runnable {

    // The line the game takes for success
    public static final String STORED = "INF/Wynik zostal wprowadzony.";

    private final ServerSocket socket;
    private final List<String> received = new ArrayList<>(); // "game name score"

    public ScoreServer(int port) throws IOException {
        socket = new ServerSocket(port);
    }

    public static void main(String[] args) throws IOException {
        new ScoreServer(Integer.parseInt(args[0])).run();
    }

    // For tests: binds the port and serves on a daemon thread
    public static ScoreServer start(int port) throws IOException {
        ScoreServer server = new ScoreServer(port);
        Thread t = new Thread(server, "score-server");
        t.setDaemon(true);
        t.start();
        return server;
    }

    public void stop() throws IOException {
        socket.close();
    }

    // The lines received so far, "game name score", in order
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public void run() {
        while (!socket.isClosed()) {
            try (Socket c = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String request = in.readLine();
                for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                    // skip the headers
                }
                byte[] body = (answer(request) + "\n").getBytes("UTF-8");
                OutputStream out = c.getOutputStream();
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: "
                        + body.length + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
                out.write(body);
                out.flush();
            } catch (IOException e) {
                // stopped, or the client went away
            }
        }
    }

    private synchronized String answer(String request) {
        String[] words = request == null ? new String[0] : request.split(" ");
        String[] part = words.length > 1 && words[0].equals("GET") ? words[1].split("/", -1) : new String[0];
        if (part.length != 6 || !part[0].isEmpty() || !part[1].equals("MAXX") || !part[2].equals("R")
                || part[3].isEmpty() || part[4].isEmpty()) {
            return "ERR/bad request";
        }
        int score;
        try {
            score = Integer.parseInt(part[5]);
        } catch (NumberFormatException e) {
            return "ERR/bad score";
        }
        String line = part[4] + " " + part[3] + " " + score;
        received.add(line);
        System.out.println("received " + line);
        return STORED;
    }
}
