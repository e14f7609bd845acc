package it.belmedor.utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Drives one interactive mysql client process through its stdin and relays its stdout and stderr
 * to the log. At most one process is open at a time; close() must run before another open().
 */
public class MysqlDirectWriter {
    private static Logger log = Logger.getLogger(MysqlDirectWriter.class);

    Process p;
    PrintWriter writer;
    BufferedReader outStream;
    BufferedReader errStream;
    String dbuser;
    String dbpass;
    String dbname;
    
    
    public void open(String dbuser, String dbpass, String dbname)  throws IOException {
        // Checked before the credentials are stored, so a refused open leaves the stored ones.
        if (writer != null)
            throw new IllegalStateException("You tried to open a new mysql connection over an existing one.");
        
        this.dbname = dbname;
        this.dbpass = dbpass;
        this.dbuser = dbuser;
        
        String[] command = new String[] {
                shell, 
                "-c",
                "mysql --default-character-set=utf8 -A -f -u "+shellQuote(dbuser)+" " + shellQuote(dbname)
            };

        // The fixed PATH in env replaces the inherited environment, so mysql is found only in the
        // listed directories. The password goes in MYSQL_PWD, not in the process arguments that
        // any local user can list.
        String[] mysqlEnv = Arrays.copyOf(env, env.length + 1);
        mysqlEnv[env.length] = "MYSQL_PWD=" + dbpass;
        p = Runtime.getRuntime().exec(command, mysqlEnv);
        
        // Autoflush is on, so each println reaches mysql at once.
        writer = new PrintWriter(new BufferedWriter( new OutputStreamWriter(p.getOutputStream())), true);
        outStream = new BufferedReader(new InputStreamReader(p.getInputStream()));
        errStream = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        
    }
    
    
    // Quotes a value so bash passes it to mysql as a single literal word.
    static String shellQuote(String value) {
        // A null value becomes the word "null" and an empty one becomes nothing, so the command
        // line loses that argument.
        if (value == null || value.isEmpty())
            return String.valueOf(value);
        // Each embedded quote closes the quoted run, adds an escaped quote and reopens it, so
        // O'Brien becomes 'O'\''Brien'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
    
    
    /**
     * Reopens with the credentials from the last open(String,String,String). It does nothing if a
     * process is already open.
     */
    public void open() throws IOException {
        if (writer != null)
            return;
        this.open(dbuser,dbpass,dbname);
    }
    
    
    /**
     * Output is drained only as far as ready() reports at this moment. Replies that mysql sends
     * later show up after the next command or at close.
     */
    public void doCommand(String command) {
        writer.println(command);
        
        logOutStream();
        
        logErrStream();
        
    }


    void logOutStream() {
        try {
            // ready() never blocks, so the loop stops as soon as no buffered data is left, even
            // when the process is still running.
            while (outStream.ready())
            {
                String s = outStream.readLine();
                if (s!=null)
                    log.info("mysql stdOut: " + s);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    
    void logErrStream() {
        try {
            while (errStream.ready())
            {
                String s = errStream.readLine();
                if (s!=null)
                    log.error("mysql stdErr: " + s);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    
    
    public void close() {
        if (writer!=null) {
            // Asks mysql to quit, and relays its output while waiting, so that output larger than
            // the pipe buffer can't block it.
            writer.println("exit");
            try {
                log.info("Waiting for mysql process to end.");
                while (!p.waitFor(100, TimeUnit.MILLISECONDS)) {
                    logOutStream();
                    logErrStream();
                }
                int exitCode = p.exitValue();
                // Setting p to null here means destroy() below runs only when waitFor() was
                // interrupted.
                p = null;
                log.info("Waiting for mysql process to end: done. Exit code: " + exitCode);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            writer.close();
            writer = null;
        }
        if (outStream!=null) {
            logOutStream();
            try {
                outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outStream = null;
        }
        if (errStream!=null) {
            logErrStream();
            try {
                errStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            errStream = null;
        }
        if (p!=null) {
            p.destroy();
            p = null;
        }
    }
    
    
    public void closeAndReopen() {
        close();
        try {
            // A failure to reopen is printed, and the writer then stays null.
            open();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }
    
    
    
    public static final String shell = "/bin/bash";

    public static final String pathKey = "PATH";
    public static final String pathVal = "/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/sbin:/usr/local/bin:/usr/X11/bin:/usr/local/mysql/bin:/opt/bitnami/mysql/bin";
    public static final String[] env = new String[] {
        
        pathKey + "=" + pathVal
        
    };
    

    /**
     * Runs a command with the fixed PATH, prints its stdout and stderr, merged, to their end, and
     * waits for it to end. It returns the exit code, or -1 on any exception.
     */
    public static int exec(String[] command) {
        
        try {
            for(String s : command) {
                System.out.print(s+" ");
            }
            System.out.print("\n");
            
            ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
            pb.environment().clear();
            pb.environment().put(pathKey, pathVal);
            Process p = pb.start();
            // stderr is merged into stdout, which is read to its end before the process is waited
            // for, so that neither output can fill its pipe buffer and block the child.
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                System.out.println(line);
            }
            br.close();
            
            return p.waitFor();
            
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        
    }
    
    
}
