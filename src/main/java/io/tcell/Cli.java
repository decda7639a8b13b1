/*
 * Dispatches the first command-line argument to a Bootstrap subcommand, passing along the agent
 * directory. A missing or unrecognized subcommand prints usage and ends the process.
 */
package io.tcell;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class Cli {
    public static Logger log = Logger.getLogger(CommandLine.class);

    private String[] args = null;
    private String basePath = null;
    private Options options = new Options();

    public Cli(String basePath, String[] args){
        this.args = args;
        this.basePath = basePath;
        options.addOption("h", "help", false, "show help.");
        options.addOption("v", "var", true, "Here you can set parameter .");
    }

    public void parse() throws IOException {
        // Only args[0] is examined; any further arguments are ignored by this method.
        if(args == null || args.length < 1){
            help();
            return;
        }
        String subcommand = args[0];
        switch(subcommand){
            case "test":
                Bootstrap.testAgent(basePath);
                break;
            case "generate-hmac-key":
                Bootstrap.generateHmacKey(basePath);
                break;
            default:
                System.out.println("unknown subcommand\n");
                help();
        }
    }

    /**
     * Calls System.exit(0), so help never returns to parse, and even the unknown-subcommand path
     * ends with a success status.
     */
    private void help(){
        System.out.println("tcellagent.jar [subcommand] [options]");
        System.out.println("  test                  Run tests for the config file and make sure communications work.");
        System.out.println("  generate-hmac-key     Generate an HMAC key for the app and save it to the config file.");
        System.out.println();
        System.exit(0);
    }

    /**
     * JVMAgent.main invokes this reflectively through an isolated class loader, so its signature
     * must stay (String, String[]).
     */
    public static void runCommand(String basePath, String[] args) throws IOException {
        Cli cli = new Cli(basePath, args);
        cli.parse();
    }
}
