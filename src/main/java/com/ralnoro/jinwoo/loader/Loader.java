/*
 * Starts an application class after a self-update check. load first scans the jar's directory for
 * a newer local copy, then reads a web page for a newer downloadable jar and asks the user, by
 * dialog or console, whether to fetch it. It then downloads the jar and relaunches with it,
 * relaunches with the newer local file, or constructs the class directly. Versions are integers
 * parsed from the digits before a file's .zip or .jar extension and compared with the class's
 * static VERSION field; the static ID field sets both the local file prefix and the page address.
 * ID, VERSION, prefix and addresses are cached in static fields, and the local scan must set
 * latestLocalVersion before fetch runs.
 */
package com.ralnoro.jinwoo.loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.swing.JOptionPane;

public class Loader {

    private static final String URL_PREFIX = "https://support.vendor.example/kb/";
    /**
     * A page line counts as a download link only if it contains every one of these substrings.
     */
    static final String [] signature = new String [] {"href=", ".jar"};
    /**
     * Cache for the class's VERSION field; 0 means not read yet, so a field whose value really is
     * 0 is read again on each call.
     */
    private static int VERSION = 0;

    private static String ID = null;
    private static String URL_BASE = null;
    private static String URL_TARGET = null;
    private static String PREFIX = null;
    private static final String HREF = "href=\"";

    /**
     * Highest version found among local files, -1 until getLatestLocalVersion finds one above the
     * class's own; onlineVersion holds the version parsed from the last link line that fetch
     * examined.
     */
    static int latestLocalVersion = -1;
    static int onlineVersion = -1;

    /**
     * The whole class path is treated as one file path, so parent is the containing directory when
     * the program runs from a single jar.
     */
    static final String pathToJar = System.getProperty("java.class.path");
    static final File jarfile = new File(pathToJar);
    static final String parent = jarfile.getParent();

    /**
     * Accepts only an https address with a non-empty name after the last slash, saves the file
     * under that name beside the running jar, and relaunches with it. It returns false when the
     * address is rejected or the download fails, and load then continues with the local choice.
     */
    private static boolean downloadRestart(String url){
        int slash = url.lastIndexOf('/');
        // The jar that is run next only comes over a checked (https) connection.
        if(url.startsWith("https://") && slash > 0 && (slash+1) < url.length()) {
            String fileName = url.substring(slash+1);
            String filePath = parent+File.separator+fileName;
            if(download(url, filePath)){
                restart(new File(filePath));
                return true;
            }
        }
        return false;
    }

    /**
     * Formats an integer version as three dot-separated parts: all leading digits, then the tens
     * digit, then the last digit; 123 gives 1.2.3, 1204 gives 12.0.4, 45 gives 0.4.5 and 5 gives
     * 0.0.5.
     */
    public static String getVersion(int i) {
        String s = String.valueOf(i);
        StringBuffer sb = new StringBuffer();
        if(s.length() > 2){
            sb.append(s.substring(0,s.length()-2)).append('.');
        } else {
            sb.append("0.");
        }

        if(s.length() > 1){
            sb.append(s.charAt(s.length()-2)).append('.');
        } else {
            sb.append("0.");
        }

        if(s.length() > 0){
            sb.append(s.charAt(s.length()-1));
        } else {
            sb.append("0");
        }

        return sb.toString();
    }


    /**
     * Copies the whole response body into the file, replacing an existing file of that name; any
     * failure to open, read or write is printed and reported as false.
     */
    private static boolean download(final String url, String absolutePath) {
        try {
            URL website = new URL(url);
            ReadableByteChannel rbc = Channels.newChannel(website.openStream());
            FileOutputStream fos = new FileOutputStream(absolutePath);
            fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
            fos.close();
            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the text between the href=" marker and the next double quote, or null when the
     * marker or the closing quote is missing.
     */
    private static String getURL(String s){
        int si = s.indexOf(HREF);
        if(si >= 0){
            int ei = s.indexOf('"', si+HREF.length());
            if(ei > 0){
                return s.substring(si+HREF.length(), ei);
            }
        }
        return null;
    }

    private static boolean hasLink(String s) {
        for(int i = 0; i < signature.length; i++){
            if(!s.contains(signature[i])){
                return false;
            }
        }
        return true;
    }

    /**
     * Forwards each line of the child's stream to the given print stream on a new thread, so that
     * reading does not hold up the caller.
     */
    private static void inheritIO(final InputStream src, final PrintStream dest) {
        new Thread(new Runnable() {
            public void run() {
                Scanner sc = new Scanner(src);
                while (sc.hasNextLine()) {
                    dest.println(sc.nextLine());
                }
            }
        }).start();
    }

    private static void restart(File jarFile) {
        List<String> arguments= new ArrayList<>();
        String javaBin = System.getProperty("java.home") + File.separator + "bin" +
                File.separator + "java";

        arguments.add(javaBin);

        for (String jvmArg : ManagementFactory.getRuntimeMXBean().getInputArguments())
            arguments.add(jvmArg);

        arguments.add("-jar");
        arguments.add(jarFile.getAbsolutePath());


        // Copies the current command's program arguments but drops tokens ending in .zip or .jar,
        // so the old jar name is replaced by the new jar path added above.
        String[] mainArgument = System.getProperty("sun.java.command").split(" ");
        for (String arg : mainArgument) {
            if(!arg.endsWith(".zip") && ! arg.endsWith(".jar")){
                arguments.add(arg);
            }
        }

        System.out.println("Restaring with " + arguments.toString());
        ProcessBuilder pb= new ProcessBuilder(arguments);

        // intercept the out/err output
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(arguments.toArray(new String[arguments.size()]));
            inheritIO(p.getInputStream(), System.out);
            inheritIO(p.getErrorStream(), System.err);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // The shutdown hook starts pb only when exec above failed, so a relaunch is attempted
        // either way before System.exit ends this process.
        final boolean started = p != null;

        // execute the target jarFile, only if it did not start above
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                if (started) {
                    return;
                }
                try {
                    pb.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        System.exit(0);
    }

    /**
     * Reads the digits right before ".zip" (or ".jar") as the version number.
     */
    public static int getVersion(String s){
        // .zip is searched first, so a name containing both extensions is read at the .zip
        // position.
        int index = s.indexOf(".zip");
        if(index < 0){
            index = s.indexOf(".jar");
        }
        // index must be above zero, so an extension at the very start of the string yields 0;
        // digits are collected leftwards until the first non-digit, so tool_ab_305.jar gives 305.
        if(index > 0){
            StringBuilder sb = new StringBuilder();
            for(int i = index-1; i >= 0; i--){
                char c = s.charAt(i);
                if(Character.isDigit(c)){
                    sb.insert(0, c);
                } else {
                    break;
                }
            }
            // With no digits, the empty string fails to parse; the exception is printed and 0 is
            // returned.
            try {
                return Integer.valueOf(sb.toString());
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        return 0;
    }


    /**
     * Order matters here: the local scan sets latestLocalVersion, which fetch and the comparison
     * below depend on. Any argument containing -c, in any case, moves the question from a dialog
     * to the console, where an answer starting with y or Y counts as yes. A declined or failed
     * download falls back to the newest local file if there is one; otherwise the class is
     * constructed in this process.
     */
    public static void load(Class<?> clas, String [] args) throws Exception{
        File newer = getLatestLocalVersion(clas);
        String onLine = null;
        // Without a network or update server the program still starts.
        try {
            onLine = fetch(clas);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(onLine != null && onlineVersion > latestLocalVersion){
            String v = getVersion(onlineVersion);
            int n = -1;
            String msg = "Version "+ v + " is available. Do you want to download it and restart with it?";
            boolean GUI = true;
            for(String a : args){
                if(a.toLowerCase().contains("-c")){
                    GUI = false;
                    break;
                }
            }

            if(GUI) {
                n = JOptionPane.showConfirmDialog(null, msg, "Download Version "+v, JOptionPane.YES_NO_OPTION);
            } else {
                Scanner input = new Scanner(System.in);
                System.out.println(msg+" (Yes/No)");
                String answer =  input.nextLine();
                if(answer != null && answer.length() > 0){
                    if(Character.toLowerCase(answer.charAt(0)) == 'y'){
                        n = JOptionPane.YES_OPTION;
                    }
                }
            }

            if(n == JOptionPane.YES_OPTION){
                if(downloadRestart(onLine)){
                    return;
                }
            }
        }

        if(newer != null){
            restart(newer);
        } else {
            newInstance(clas, args);
        }
    }


    /**
     * Scans the page line by line and returns the address from the first link line whose version
     * is above both the class's VERSION and latestLocalVersion, or null after the last line;
     * onlineVersion keeps the version of the last link line examined.
     */
    public static String fetch(Class<?> clas) throws Exception {
        URL url = new URL(getURL_TARGET(clas));
        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
        String inputLine;
        while ((inputLine = in.readLine()) != null)
            if(hasLink(inputLine)){
                onlineVersion = getVersion(inputLine);
                if(onlineVersion > getVersion(clas)){
                    if(onlineVersion > latestLocalVersion){
                        return getURL(inputLine);
                    }
                }
            }

        in.close();
        return null;
    }

    /**
     * Builds the page address from the ID: its first two characters form a directory under
     * URL_PREFIX, and the rest plus .html form the page name, so ID ab1234 gives URL_PREFIX
     * followed by ab/1234.html.
     */
    private static String getURL_TARGET(Class<?> clas){
        if(URL_TARGET != null) return URL_TARGET;
        URL_TARGET = getURL_BASE(clas)+ getID(clas).substring(2)+".html";
        return URL_TARGET;
    }

    private static String getURL_BASE(Class<?> clas){
        if(URL_BASE != null) return URL_BASE;
        URL_BASE = URL_PREFIX+getID(clas).substring(0, 2)+"/";
        return URL_BASE;
    }

    /**
     * Among plain files in the jar's directory, or the working directory when there is no parent,
     * picks the one whose name contains the prefix and whose version is highest above the class's
     * own. It updates latestLocalVersion as it goes and returns null when no file qualifies.
     */
    private static File getLatestLocalVersion(Class<?> clas){
        // directory of the running jar, or the working directory
        String directory;
        if(parent != null){
            directory = parent+File.separator;
        } else {
            directory = System.getProperty("user.dir");
        }
        File targetDirectory = new File(directory);

        File [] children = targetDirectory.listFiles();

        File newest = null;

        //go through all of these files and directories
        if(children != null){
            for(File child : children){
                if(!child.isDirectory() && child.getName().contains(getPrefix(clas))){
                    // The added text puts characters before the name, so an extension at the very
                    // start of the name still gives an index above zero in getVersion.
                    int v = getVersion("file found:"+child.getName());
                    if(v > getVersion(clas)){
                        if(v > latestLocalVersion){
                            latestLocalVersion = v;
                            newest = child;
                        }
                    }
                }
            }
        }

        return newest;
    }

    /**
     * Local update files are recognised by containing the fixed prefix followed by the ID.
     */
    private static String getPrefix(Class<?> clas){
        if(PREFIX != null) return PREFIX;
        PREFIX = "fusion_"+getID(clas);
        return PREFIX;
    }

    /**
     * Reads the class's static ID field by reflection and caches it once a String is found; a
     * missing, inaccessible or non-String field gives null and is tried again on the next call.
     */
    private static String getID(Class<?> clas){
        if(ID != null){
            return ID;
        }
        try {
            Field f1 = clas.getDeclaredField("ID");
            Object result = f1.get(null);
            if(result == null || !(result instanceof String)){
                return null;
            }
            ID = (String)result;
            return ID;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Same pattern for the static Integer VERSION field; every failure yields 0.
     */
    private static int getVersion(Class<?> clas){
        if(VERSION != 0){
            return VERSION;
        }
        try {
            Field f1 = clas.getDeclaredField("VERSION");
            Object result = f1.get(null);
            if(result == null || !(result instanceof Integer)){
                return 0;
            }
            VERSION = (Integer)result;
            return VERSION;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Requires a public constructor taking String[]; args is wrapped in an Object[] so newInstance
     * passes the array as the single argument instead of spreading its elements. Construction
     * errors are printed, not rethrown.
     */
    private static void newInstance(Class<?> clas, String [] args){
        try {
            Constructor<?> ctor = clas.getConstructor(String[].class);
            ctor.newInstance(new Object[] {args});
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
    }


}
