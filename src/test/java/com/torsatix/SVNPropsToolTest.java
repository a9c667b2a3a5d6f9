/*
 * Each test builds a fresh repository and working copy in a temporary folder and runs the tool in
 * a child JVM, capturing its standard output. The test then reads the resulting properties back
 * with svn propget. Every exec call overwrites the shared exitValue field, so it must be checked
 * right after the call it belongs to.
 */
package com.torsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool as a separate process (main() calls System.exit) in a real Subversion working copy
 * and checks the results with svn itself.
 */
public class SVNPropsToolTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Working copy root, and the working directory for both the tool and propget, so relative paths
   * such as "sub/c.txt" resolve against it.
   */
  private File wc;
  private int exitValue;

  @Before
  public void makeWorkingCopy() throws Exception {
    File repo = new File(tmp.getRoot(), "repo");
    wc = new File(tmp.getRoot(), "wc");
    exec(tmp.getRoot(), null, "svnadmin", "create", repo.getAbsolutePath());
    exec(tmp.getRoot(), null, "svn", "checkout", "-q", repo.toURI().toString().replace("file:/", "file:///"),
        wc.getAbsolutePath());
    // The files are scheduled for addition but never committed; adding the directory "sub" also
    // adds the two files inside it.
    write("A.java", "b.txt", "d.dat", "sub/c.txt", "sub/e.dat");
    exec(wc, null, "svn", "add", "-q", "A.java", "b.txt", "d.dat", "sub");
  }

  @Test
  public void usage() throws Exception {
    String help = tool("-h");
    assertEquals(1, exitValue);
    // Help is printed but the exit code is still 1.
    assertTrue(help, help.contains("--non-recursive") && help.contains("regex[;regex...]=property=value[;property=value...]"));
    String bad = tool("--bogus");
    assertEquals(1, exitValue);
    // An unknown option produces an error line followed by the full help text.
    assertTrue(bad, bad.startsWith("*** Unknown option '--bogus' ***") && bad.contains(help));
  }

  @Test
  public void version() throws Exception {
    assertEquals("svnprops 1.0\n", tool("--version"));
    assertEquals(0, exitValue);
  }

  @Test
  public void listPrintsDefaultRulesSorted() throws Exception {
    List lines = Arrays.asList(tool("-l").split("\n"));
    List sorted = new ArrayList(lines);
    Collections.sort(sorted);
    assertEquals(sorted, lines);
    assertTrue(lines.toString(), lines.contains(".*\\.sh=svn:eol-style=LF;svn:executable=*"));
    assertEquals(0, exitValue);
  }

  @Test
  public void applyRecursivelyWithDefaultAndArgumentRules() throws Exception {
    // The argument rule is applied on top of the defaults, and the properties on sub/c.txt and
    // sub/e.dat show that recursion reaches the subdirectory.
    tool(".*\\.dat=custom=yes");
    assertEquals("native", prop("svn:eol-style", "A.java"));
    assertEquals("Id", prop("svn:keywords", "A.java"));
    assertEquals("native", prop("svn:eol-style", "sub/c.txt"));
    assertEquals("yes", prop("custom", "sub/e.dat"));
  }

  @Test
  public void applyNonRecursiveWithoutDefaults() throws Exception {
    // One rule holds two regexes and two properties separated by ';'. Because of -N, sub/c.txt is
    // skipped, and without defaults A.java gets no eol-style. An unset property reads back as "".
    tool("-N", "--no-defaults", ".*\\.txt;.*\\.dat=p=1;q=2");
    assertEquals("1", prop("p", "b.txt"));
    assertEquals("1", prop("p", "d.dat"));
    assertEquals("2", prop("q", "d.dat"));
    assertEquals("", prop("p", "sub/c.txt"));
    assertEquals("", prop("svn:eol-style", "A.java"));
  }

  @Test
  public void dryRunSetsNothing() throws Exception {
    String out = tool("-n", "b.txt");
    // Dry run prints the would-be svn command as a List string with the file's absolute path.
    assertEquals("[svn, propset, svn:eol-style, native, " + new File(wc, "b.txt").getAbsolutePath() + "]\n", out);
    assertEquals("", prop("svn:eol-style", "b.txt"));
  }

  @Test
  public void fileNamesFromStandardInput() throws Exception {
    File names = new File(tmp.getRoot(), "names");
    FileWriter writer = new FileWriter(names);
    writer.write("sub/e.dat\n");
    writer.close();
    // The file names come from the file fed in as standard input, so d.dat, which is not listed,
    // stays unset.
    exec(wc, names, java(new String[] { "--no-defaults", ".*=p=1" }));
    assertEquals("1", prop("p", "sub/e.dat"));
    assertEquals("", prop("p", "d.dat"));
  }

  @Test
  public void deleteRemovesTheMatchingFilesProperties() throws Exception {
    // The first run sets the defaults; the second deletes eol-style only from the files matching
    // the .txt rule.
    tool();
    tool("-d", "--no-defaults", ".*\\.txt=svn:eol-style=native");
    assertEquals("", prop("svn:eol-style", "b.txt"));
    assertEquals("", prop("svn:eol-style", "sub/c.txt"));
    assertEquals("native", prop("svn:eol-style", "A.java"));
  }

  @Test
  public void verboseAndQuiet() throws Exception {
    assertTrue(tool("-v", "b.txt").contains("props(augmented):["));
    // Quiet mode prints nothing even though one named file is unversioned, and the versioned file
    // is still set.
    assertEquals("", tool("-q", "--no-defaults", ".*\\.dat=p=1", "unversioned.dat", "d.dat"));
    assertEquals("1", prop("p", "d.dat"));
  }

  private void write(String... names) throws IOException {
    for (int i = 0; i < names.length; i++) {
      File file = new File(wc, names[i]);
      // Creates sub/ for nested names.
      file.getParentFile().mkdirs();
      FileWriter writer = new FileWriter(file);
      writer.write(names[i] + "\n");
      writer.close();
    }
  }

  private String prop(String name, String path) throws Exception {
    // trim drops the newline propget prints after a value.
    return exec(wc, null, "svn", "propget", name, path).trim();
  }

  private String tool(String... args) throws Exception {
    return exec(wc, null, java(args));
  }

  private static String[] java(String[] args) {
    // Starts the child with the same java.home and classpath, so it runs the test's compiled tool
    // class.
    List cmd = new ArrayList(Arrays.asList(new String[] { System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), SVNPropsTool.class.getName() }));
    cmd.addAll(Arrays.asList(args));
    return (String[]) cmd.toArray(new String[cmd.size()]);
  }

  private String exec(File dir, File stdin, String... cmd) throws Exception {
    // Standard error goes to the test's console rather than into the returned string, so only
    // standard output is compared.
    ProcessBuilder builder = new ProcessBuilder(cmd).directory(dir).redirectError(ProcessBuilder.Redirect.INHERIT);
    if (stdin != null) {
      builder.redirectInput(stdin);
    }
    Process process = builder.start();
    InputStream in = process.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int count;
    // The output is drained before waitFor, so a full pipe cannot stall the child.
    while ((count = in.read(buffer)) != -1) {
      out.write(buffer, 0, count);
    }
    exitValue = process.waitFor();
    return out.toString();
  }
}
