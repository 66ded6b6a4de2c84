package stubs;

import java.io.DataInputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stand-in for the two outside servers the library talks to, reached as an HTTP proxy: the ad
 * server (adserver.example), which decides from stubs/inventory.json and serves its images, and the
 * tracker (tracker.example:8080), which takes every other request with 200. Each request is
 * printed as one line "METHOD URL BODY" and kept in {@link #received}.
 * Run: java -cp json-simple-1.1.1.jar stubs/StandIn.java PORT
 */
public final class StandIn {

    public static final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws Exception {
        System.out.println("listening on 127.0.0.1:" + start(Integer.parseInt(args[0])));
        Thread.currentThread().join();
    }

    /** Starts serving on 127.0.0.1 at the port (0: any free one) and returns that port. */
    public static int start(int port) throws Exception {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> answer(socket)).start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    @SuppressWarnings("deprecation")
    private static void answer(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String[] requestLine = in.readLine().split(" ");
            int length = 0;
            for (String header; !(header = in.readLine()).isEmpty(); ) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            in.readFully(body);
            String line = requestLine[0] + " " + requestLine[1] + " " + new String(body, StandardCharsets.UTF_8);
            System.out.println(line);
            received.add(line);
            // The URL is taken apart by hand: conversion URLs carry raw braces that URI refuses.
            String host = requestLine[1].replaceFirst("^http://([^/:]*).*", "$1");
            String path = requestLine[1].replaceFirst("^http://[^/]*", "").split("\\?")[0];
            String type = "application/json";
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            if (host.equals("adserver.example") && path.startsWith("/img/")) {
                type = "image/png";
                answer = Files.readAllBytes(Path.of("stubs", path.substring(5)));
            } else if (host.equals("adserver.example") && path.equals("/api/v2")) {
                answer = decide((JSONObject) new JSONParser().parse(new String(body, StandardCharsets.UTF_8)))
                        .toJSONString().getBytes(StandardCharsets.UTF_8);
            }
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + answer.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(answer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** For each placement, the first creative of the inventory in one of its sizes and of its format. */
    private static JSONObject decide(JSONObject request) throws Exception {
        JSONArray inventory = (JSONArray) new JSONParser().parse(new FileReader("stubs/inventory.json"));
        JSONObject decisions = new JSONObject();
        for (Object item : (JSONArray) request.get("placements")) {
            JSONObject placement = (JSONObject) item;
            Object format = ((JSONObject) placement.get("properties")).get("format");
            JSONObject decision = null;
            for (Object entry : inventory) {
                JSONObject creative = (JSONObject) entry;
                JSONObject customData = (JSONObject) creative.get("customData");
                if (decision == null && !Collections.disjoint((JSONArray) creative.get("adTypes"),
                        (JSONArray) placement.get("adTypes"))
                        && (format == null || format.equals(customData.get("format")))) {
                    decision = answerFor(creative, (JSONArray) placement.get("eventIds"));
                }
            }
            decisions.put(placement.get("divName"), decision);
        }
        JSONObject response = new JSONObject();
        response.put("decisions", decisions);
        return response;
    }

    private static JSONObject answerFor(JSONObject creative, JSONArray eventIds) {
        Object creativeId = creative.get("creativeId");
        JSONObject data = new JSONObject();
        data.put("customData", creative.get("customData"));
        JSONObject content = new JSONObject();
        content.put("body", creative.get("body"));
        content.put("data", data);
        JSONArray contents = new JSONArray();
        contents.add(content);
        JSONArray events = new JSONArray();
        for (Object id : eventIds) {
            JSONObject event = new JSONObject();
            event.put("id", id);
            event.put("url", "http://adserver.example/event/" + creativeId + "/" + id);
            events.add(event);
        }
        JSONObject decision = new JSONObject();
        decision.put("creativeId", creativeId);
        decision.put("flightId", creative.get("flightId"));
        decision.put("clickUrl", "http://adserver.example/click/" + creativeId);
        decision.put("contents", contents);
        decision.put("events", events);
        return decision;
    }
}
