/*
 * Event of type cmdi that describes commands run from a request, whether they were blocked, and
 * which rules matched. The large constructor turns parallel arrays into objects: each command and
 * its argument count becomes a CommandAndArgCount, and each raw match row becomes an
 * InjectionMatchEvent. CommandAndArgCount.destructure and restructure convert a list of those
 * entries to and from a pair of parallel lists. Both event lists start as the immutable empty list
 * and are replaced with new ArrayLists before anything is added.
 */
package io.tcell.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommandInjectionEvent extends Event {
    /**
     * Stays the immutable empty list unless the constructor receives matching non-empty arrays;
     * adding to it directly would throw UnsupportedOperationException.
     */
    public List<CommandAndArgCount> commands = Collections.emptyList();
    public String full_commandline;
    public String remote_addr;
    public String rid;
    @Sanitization(SanitizationType.HMAC)
    public String sid;
    public String uid;
    @Sanitization(SanitizationType.STRIP_URI)
    public String uri;
    public String m;
    public boolean blocked;
    public List<InjectionMatchEvent> matches = Collections.emptyList();

    public CommandInjectionEvent() {
        super("cmdi");
    }

    /**
     * Leaves commands, full_commandline, remote_addr and matches at their defaults.
     */
    public CommandInjectionEvent(String rid, String sid, String uid, String uri, String m, boolean blocked) {
        this();
        this.rid = rid;
        this.sid = sid;
        this.uid = uid;
        this.uri = uri;
        this.m = m;
        this.blocked = blocked;
    }


    public CommandInjectionEvent(String[] commands, int[] arg_counts, String full_commandline, String remote_addr, String rid, String sid, String uid, String uri, String m, boolean blocked, String[][] rawMatches) {
        this();
        // Commands are kept only when there is at least one and arg_counts has exactly the same
        // length. For example, three commands with two counts leaves commands empty, while the
        // remaining fields are still set.
        if (commands != null && commands.length != 0) {
            if (arg_counts != null && arg_counts.length == commands.length) {
                this.commands = new ArrayList<>();
                for (int i = 0; i < commands.length; i++) {
                    this.commands.add(new CommandAndArgCount(commands[i], arg_counts[i]));
                }
            }
        }
        this.full_commandline = full_commandline;
        this.remote_addr = remote_addr;
        this.rid = rid;
        this.sid = sid;
        this.uid = uid;
        this.uri = uri;
        this.m = m;
        this.blocked = blocked;
        // Each row must have at least five entries: a shorter row throws
        // ArrayIndexOutOfBoundsException and a null row throws NullPointerException. A null
        // rawMatches keeps the empty default.
        if (rawMatches != null) {
            // each raw match is {rule_id, command, l, param, payload}
            this.matches = new ArrayList<>(rawMatches.length);
            for (String[] match : rawMatches) {
                InjectionMatchEvent me = new InjectionMatchEvent();
                me.rule_id = match[0];
                me.command = match[1];
                me.l = match[2];
                me.param = match[3];
                me.payload = match[4];
                matches.add(me);
            }
        }
    }

    /**
     * Pairs a command string with its argument count; the toString output lists both values.
     */
    public static class CommandAndArgCount {
        public String command;
        public int arg_count;

        public CommandAndArgCount() {
        }

        public CommandAndArgCount(String command, int arg_count) {
            this.command = command;
            this.arg_count = arg_count;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("CommandAndArgCount{");
            sb.append("command='").append(command).append('\'');
            sb.append(", arg_count=").append(arg_count);
            sb.append('}');
            return sb.toString();
        }

        /**
         * Destructure a compound command list. List has two members:
         * List(0) is List<String> of commands
         * List(1) is List<Integer> of arg counts for each command
         */
        public static List<List> destructure(List<CommandAndArgCount> compoundCommands) {
            // Null or empty input returns one empty list rather than two empty inner lists, so
            // callers must check the size before reading index 0 or 1. For example,
            // [(ls,2),(rm,1)] gives [[ls, rm],[2, 1]].
            if (compoundCommands != null && compoundCommands.size() != 0) {
                List<String> cmds = new ArrayList<>(compoundCommands.size());
                List<Integer> argCounts = new ArrayList<>(compoundCommands.size());
                for (CommandAndArgCount caac : compoundCommands) {
                    cmds.add(caac.command);
                    argCounts.add(caac.arg_count);
                }
                List<List> ret = new ArrayList<>(2);
                ret.add(cmds);
                ret.add(argCounts);
                return ret;
            }
            return Collections.emptyList();
        }

        /**
         * Expects strings at des.get(0) and integers at des.get(1). The raw-typed lists are not
         * checked on assignment, so a wrong element type fails with ClassCastException only when
         * that element is read. An empty list, such as destructure returns for empty input, throws
         * IndexOutOfBoundsException here.
         */
        public static List<CommandAndArgCount> restructure(List<List> des) {
            List<String> cmds = des.get(0);
            List<Integer> counts = des.get(1);
            List<CommandAndArgCount> results = new ArrayList<>(cmds.size());
            // The loop length comes from the command list, so a shorter counts list throws
            // IndexOutOfBoundsException, and a null count throws NullPointerException on unboxing.
            for (int i = 0; i < cmds.size(); i++) {
                results.add(new CommandAndArgCount(cmds.get(i), counts.get(i)));
            }
            return results;
        }
    }

    /**
     * One matched rule read from a raw row, whose entries are taken in this field order: rule_id,
     * command, l, param, payload.
     */
    public static class InjectionMatchEvent {
        public String rule_id;
        public String command;
        public String l;
        public String param;
        public String payload;
    }
}
