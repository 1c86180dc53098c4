/*
 * parse reads a traces file line by line as a small state machine. Lines before the first "-----
 * pid " header are skipped, and that header starts the item. "Cmd line: " and the "main" thread
 * header then fill it in, and the lines after that thread header are collected as the stack.
 * Reading stops at the first "----- end " line, so any later process in the file is never looked
 * at.
 */
package com.iqiyi.game.bingo.crashreporter;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Reads the first process of an Android ANR traces file: its pid, its command line and its main
 * thread's state and stack.
 */
public class TracesParser {

    /**
     * Returns null when the file can't be read or its first process has no command line.
     */
    public static TracesItem parse(String path) {
        TracesItem item = null;
        StringBuilder stack = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = reader.readLine()) != null) {
                if (stack != null) {
                    // The main thread's stack runs up to the blank line that ends the thread.
                    if (line.trim().length() == 0) {
                        item.setStack(stack.toString());
                        stack = null;
                    } else {
                        stack.append(line).append('\n');
                    }
                } else if (line.startsWith("----- pid ")) {
                    // "----- pid 1234 at 2026-12-15 10:00:00 -----"
                    item = new TracesItem();
                    // The third space-separated word is the pid. If it is not a number, the
                    // exception is caught below and parse returns null.
                    item.setPid(Integer.valueOf(line.split(" ")[2]));
                } else if (item == null) {
                    continue;
                } else if (line.startsWith("----- end ")) {
                    break;
                } else if (line.startsWith("Cmd line: ")) {
                    item.setApp(line.substring("Cmd line: ".length()).trim());
                } else if (line.startsWith("\"main\"")) {
                    // "main" prio=5 tid=1 Blocked: the state is the header's last word.
                    item.setState(line.substring(line.lastIndexOf(' ') + 1));
                    stack = new StringBuilder();
                }
            }
            // A file that ends inside the main thread's stack, with no closing blank line, still
            // keeps the lines collected so far.
            if (stack != null) {
                item.setStack(stack.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // An item with no "Cmd line: " counts as unreadable. The test that removes that line gets
        // null even though the pid and stack were read.
        return (item == null || item.getApp() == null) ? null : item;
    }
}
