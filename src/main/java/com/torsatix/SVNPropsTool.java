/*
 * Runs "svn propset" or "svn propdel" on files whose names match regexes. main reads the flags,
 * loads default regex-to-properties mappings with getProps and adds mappings and paths given as
 * arguments. It then inverts the mappings so that regexes sharing one property list are joined
 * with "|". Paths from the arguments and from stdin are expanded by flatten and filtered per regex
 * by prunFiles, and each property pair runs one svn command per matching file. All printing goes
 * through verbose and out, which read the static _verbose and _quiet flags that main sets right
 * after parsing.
 */
package com.torsatix;

import com.torsatix.util.IOUtil;

import jargs.gnu.CmdLineParser;
import jargs.gnu.CmdLineParser.Option;
import jargs.gnu.CmdLineParser.OptionException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A simple command-line tool for applying file specifc property values using the "svn propset" command.
 * 
 * This tool requires the use of jargs.jar
 * 
 */
public class SVNPropsTool {
  /**
   * Used only to start the svn processes.
   */
  private static final Runtime _rt = Runtime.getRuntime();
  /**
   * Both flags are set once in main from -v and -q; the only output before that point is a parse
   * error, which always prints.
   */
  private static boolean _verbose = false;
  private static boolean _quiet = false;
  /**
   * Classpath resource read by getProps; each line is a file-name regex, then '=', then a
   * semicolon-separated list of property=value pairs.
   */
  private static final String SVN_PROPERTIES = "svnprops.properties";
  /**
   * Matched as a regex against a whole directory name in flatten; a matching directory is skipped
   * together with everything under it.
   */
  private static final String REGEX_IGNORE_SPECIAL_FILES = ".svn";

  /**
   * Exits with status 1 after printing the USAGE resource, so -h also ends with status 1; status
   * -1 means the resource could not be read.
   */
  private static final void printUsageAndExit() {
    try {
      System.out.println(new String(IOUtil.loadResourceFromClasspathAsByteArray("USAGE")));
      System.exit(1);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      System.exit(-1);
    }
  }

  public static final void main(String[] args) {
    // -- setup options
    CmdLineParser parser = new CmdLineParser();
    Option helpOpt = parser.addBooleanOption('h', "help");
    Option dryRunOpt = parser.addBooleanOption('n', "dry-run");
    Option noDefaultsOpt = parser.addBooleanOption("no-defaults");
    Option listOpt = parser.addBooleanOption('l', "list");
    Option verboseOpt = parser.addBooleanOption('v', "verbose");
    Option quietOpt = parser.addBooleanOption('q', "quiet");
    Option setOpt = parser.addBooleanOption('s', "set");
    Option versionOpt = parser.addBooleanOption("version");
    Option deleteOpt = parser.addBooleanOption('d', "delete");
    Option nonRecursiveOpt = parser.addBooleanOption('N', "non-recursive");
    try {
      parser.parse(args);
    } catch (OptionException e) {
      out("*** " + e.getMessage() + " ***");
      printUsageAndExit();
    }

    // The flags are read before the first verbose call so that the echo of the raw arguments obeys
    // -v.
    _verbose = ((Boolean) parser.getOptionValue(verboseOpt, Boolean.FALSE)).booleanValue(); // turn on verbose
                                                                                            // logging if -v
    _quiet = ((Boolean) parser.getOptionValue(quietOpt, Boolean.FALSE)).booleanValue(); // turn on quiet if
                                                                                          // -q enabled
    verbose(Arrays.asList(args));
    if (((Boolean) parser.getOptionValue(helpOpt, Boolean.FALSE)).booleanValue()) {
      printUsageAndExit();
    }
    boolean version = ((Boolean) parser.getOptionValue(versionOpt, Boolean.FALSE)).booleanValue();
    if (version) {
      out("svnprops 1.0");
      System.exit(0);
    }
    // The listing shows only the defaults from the resource file, because positional arguments
    // have not been read yet at this point.
    boolean listDefaults = ((Boolean) parser.getOptionValue(listOpt, Boolean.FALSE)).booleanValue();
    Map props = new HashMap();
    if (listDefaults) {
      try {
        props = getProps();
      } catch (IOException ioe) {
        ioe.printStackTrace();
        System.exit(-1);
      }

      Set sortedKeys = new TreeSet(props.keySet());
      Iterator keyIter = sortedKeys.iterator();

      while (keyIter.hasNext()) {
        String key = (String) keyIter.next();
        // The property list is sorted and rejoined, so a stored value
        // "svn:keywords=Id;svn:eol-style=native" prints as "svn:eol-style=native;svn:keywords=Id".
        String[] properties = ((String) props.get(key)).split(";");
        Arrays.sort(properties);
        StringBuffer propsBuff = new StringBuffer();
        for (int i = 0; i < properties.length; i++) {
          // The separator goes before every element after the first.
          if (i > 0 && i < properties.length) {
            propsBuff.append(";");
          }
          propsBuff.append(properties[i]);
        }
        out(key + "=" + propsBuff.toString());
      }
      System.exit(0);
    }

    // With --no-defaults, props stays empty and only mappings given on the command line apply.
    boolean noDefaults = ((Boolean) parser.getOptionValue(noDefaultsOpt, Boolean.FALSE)).booleanValue(); // do not load default properties
    if (!noDefaults) {
      try {
        props = getProps(); // load default properties
        verbose("props:[" + props + "]");
      } catch (IOException ioe) {
        ioe.printStackTrace();
        System.exit(-1);
      }
    }

    // -- process options --
    boolean nonRecursive = ((Boolean) parser.getOptionValue(nonRecursiveOpt, Boolean.FALSE)).booleanValue(); // do
                                                                                                              // not
                                                                                                              // lookup
                                                                                                              // recurisevly
    boolean dryRun = ((Boolean) parser.getOptionValue(dryRunOpt, Boolean.FALSE)).booleanValue();
    boolean delete = ((Boolean) parser.getOptionValue(deleteOpt, Boolean.FALSE)).booleanValue();
    // -s defaults to the opposite of -d, so -d alone deletes, and -s together with -d still sets.
    boolean set = ((Boolean) parser.getOptionValue(setOpt, Boolean.valueOf(!delete))).booleanValue(); // set unless -d

    // -- process other options --
    String[] otherArgs = parser.getRemainingArgs();
    verbose("otherArgs:[" + Arrays.asList(otherArgs) + "]");

    // -- process other args to pick-up project specific options and files --
    List fileList = new ArrayList();
    for (int argIndex = 0; argIndex < otherArgs.length; argIndex++) {
      String arg = otherArgs[argIndex];
      // The argument is split at its first '=', so "A;B=svn:x=1;svn:y=2" gives keys A and B, both
      // with value "svn:x=1;svn:y=2". A regex given this way replaces a default with the same
      // text.
      if (arg.indexOf('=') != -1) { //is this an option: regex{;...}=property=value{;...} ?
        String[] regexes = arg.substring(0, arg.indexOf('=')).split(";"); //yes, break the option up into one or more regexes
        for (int p = 0; p < regexes.length; p++) {
          String pair = regexes[p] + arg.substring(arg.indexOf('=')); // each regex takes all of the properties
          verbose("add prop:[" + pair + "]");
          String key = pair.substring(0, pair.indexOf('='));
          String value = pair.substring(pair.indexOf('=') + 1);
          props.put(key, value);
        }
      } else { // this is a file or directory with no nested pattern matching
        verbose("adding file(arg):[" + arg + "]");
        fileList.add(new File(arg));
      }
    }

    verbose("props(augmented):[" + props + "]");
    verbose("fileList(augmented):[" + fileList + "]");

    // Regexes whose property strings are exactly equal are joined with "|", so ".*\.c" and ".*\.h"
    // that both map to "svn:eol-style=native" become ".*\.c|.*\.h". The same pairs listed in
    // another order stay separate.
    Map regexesByValue = new HashMap();
    Iterator propsIter = props.entrySet().iterator();
    while (propsIter.hasNext()) { // reverse the keys and values of props and store them in regexesByValue
      Map.Entry propEntry = (Map.Entry) propsIter.next();
      String regex = (String) propEntry.getKey(); // a matching pattern
      String propertiesValue = (String) propEntry.getValue(); // a list of key/value pairs that apply to the
                                                              // matching files
      String compoundRegex = (String) regexesByValue.get(propertiesValue);
      if (compoundRegex == null) {
        regexesByValue.put(propertiesValue, regex);
      } else {
        regexesByValue.put(propertiesValue, compoundRegex + "|" + regex); // combine two regexes that map to
                                                                            // the same properties
      }
    }
    verbose("bMap:[" + regexesByValue + "]");
    verbose("bMap.size():[" + regexesByValue.size() + "]");

    // see if we have stdin to read from
    try {
      // stdin is read only when bytes are already available, so a terminal with no piped input is
      // never waited on.
      if (System.in.available() != 0) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line = null;
        while ((line = reader.readLine()) != null) {
          verbose("adding file(stdin):[" + line + "]");
          fileList.add(new File(line));
        }
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
      System.exit(-1);
    }

    verbose("fileList:[" + fileList + "]");

    // "." is used only when neither the arguments nor stdin named a path.
    if (fileList.isEmpty()) {
      fileList.add(new File(".")); // default to cwd if not specified
    }
    // flatten
    fileList = flatten(fileList, !nonRecursive);
    verbose("fileList(flattened):[" + fileList + "]");

    Iterator entryIter = regexesByValue.entrySet().iterator();
    while (entryIter.hasNext()) { // for each set of file regexes / properties
      Map.Entry entry = (Map.Entry) entryIter.next();
      String regex = (String) entry.getValue(); // a list of regexes
      verbose("regex:[" + regex + "]");
      String propertiesValue = (String) entry.getKey(); // the list of key/values to apply
      verbose("propertiesValue:[" + propertiesValue + "]");

      String[] properties = propertiesValue.split(";"); // split key/values
      for (int j = 0; j < properties.length; j++) {
        String pair = properties[j];
        // Each pair is split at its first '=', so a value may itself contain '='. A pair with no
        // '=' makes substring throw, and since this happens outside the try below, it ends the
        // run.
        String key = pair.substring(0, pair.indexOf('='));
        String value = pair.substring(pair.indexOf('=') + 1);
        // Matches file names, not paths, against the whole combined regex, and returns a new list
        // each time, so fileList is never changed.
        List fileListPruned = prunFiles(regex, fileList);
        verbose("fileList(pruned):[" + fileListPruned + "]");
        Iterator fileIter = fileListPruned.iterator();
        while (fileIter.hasNext()) {
          File file = (File) fileIter.next();
          try {
            // The "?" verb is reached only when both set and delete are false; as computed above,
            // set is false only when -d is given.
            String[] cmd = { "svn", set ? "propset" : (delete ? "propdel" : "?"), key, value,
                file.getAbsolutePath() };
            if (!set) { // svn propdel takes no value
              // svn propdel takes no value, so the value is dropped and the path moves into its
              // place.
              cmd = new String[] { cmd[0], cmd[1], key, cmd[4] };
            }
            if (dryRun) {
              // The dry-run listing goes through out, so -q hides it too.
              out(Arrays.asList(cmd));
            } else {
              Process process = _rt.exec(cmd);
              BufferedInputStream pin = new BufferedInputStream(process.getInputStream());
              BufferedInputStream perr = new BufferedInputStream(process.getErrorStream());
              // The process is waited for first; after that, its stdout is echoed, then its
              // stderr.
              process.waitFor();
              dumpStream(pin, System.out); // for now we print all stdout as info messages
              dumpStream(perr, System.err);
              // The exit status is only printed in verbose mode, and a failing svn command does
              // not stop the loop. Any exception, by contrast, exits the tool with -1.
              verbose(Integer.toString(process.exitValue())); // print exit value
            }
          } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
          }
        }
      }
    }
  }

  /**
   * Every line from the stream goes through out() to standard output, whatever the PrintStream
   * argument is, so -q hides it; the input stream is closed afterwards.
   */
  private static final void dumpStream(BufferedInputStream in, PrintStream out) throws IOException {
    BufferedReader br = new BufferedReader(new InputStreamReader(in));
    String line = null;
    while ((line = br.readLine()) != null) {
      out(line);
    }
    in.close();
  }

  /**
   * Non-directories are kept as given, even if they do not exist. A directory is replaced by its
   * contents: all files at every depth when recursive, or only its direct non-directory children
   * when not recursive.
   */
  private static final List flatten(List files, final boolean recursive) {
    List retFiles = new ArrayList(files.size());
    Iterator fileIter = files.iterator();
    while (fileIter.hasNext()) { // for each file or dir
      File file = (File) fileIter.next();
      if (file.isDirectory()) {
        if (!file.getName().matches(REGEX_IGNORE_SPECIAL_FILES)) { // ignore .svn dirs
          if (recursive) {
            retFiles.addAll(flatten(Arrays.asList(file.listFiles()), recursive));
          } else {
            retFiles.addAll(Arrays.asList(file.listFiles(new FileFilter() {
              public boolean accept(File pathname) {
                return !pathname.isDirectory(); // ignore subdirs
              }
            })));
          }
        }
      } else {
        retFiles.add(file);
      }
    }
    return retFiles;
  }

  private static final List prunFiles(String regex, List files) {
    verbose("prunFiles.regex:[" + regex + "]");
    // The copy leaves the caller's list whole, so the same flattened list can be pruned again for
    // every regex.
    files = new ArrayList(files); // create a copy so calle can reuse
    Iterator fileIter = files.iterator();
    while (fileIter.hasNext()) { // drop each file whose name does not match
      File file = (File) fileIter.next();
      if (!file.getName().matches(regex)) {
        fileIter.remove();
      }
    }
    return files;
  }

  /**
   * Prints to standard output only when -v was given.
   */
  private static final void verbose(Object obj) {
    if (_verbose)
      System.out.println(obj);
  }

  /**
   * Prints to standard output unless -q was given.
   */
  private static final void out(Object obj) {
    if (!_quiet)
      System.out.println(obj);
  }

  /**
   * Prints to standard error unless -q was given.
   */
  private static final void err(Object obj) {
    if (!_quiet)
      System.err.println(obj);
  }

  /**
   * Each line is split at its first '=' with no trimming; lines without '=' are skipped, and for a
   * repeated regex the later line wins.
   */
  private static final Map getProps() throws IOException {
    Map props = new HashMap();
    BufferedReader br = new BufferedReader(new InputStreamReader(IOUtil
        .loadResourceFromClasspath(SVN_PROPERTIES)));
    String line = null;
    while ((line = br.readLine()) != null) {
      verbose("line:[" + line + "]");
      int idx = line.indexOf('=');
      if (idx != -1) {
        String key = line.substring(0, idx);
        String value = line.substring(idx + 1);
        props.put(key, value);
      }
    }
    br.close();
    return props;
  }
}
