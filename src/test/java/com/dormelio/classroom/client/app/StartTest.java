package com.dormelio.classroom.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts the program in its own JVM (each start registers its product and ends with exit), as
 * its users start it.
 */
public class StartTest
{
   /** Output and exit status of one run. */
   static class Run
   {
      String out;
      int status;
   }

   static Run run(String mainClass, String... args) throws Exception
   {
      File home = Files.createTempDirectory("classroom-home").toFile();
      List<String> cmd = new ArrayList<String>(Arrays.asList(
         new File(System.getProperty("java.home"), "bin/java").getPath(),
         "--add-exports", "java.desktop/sun.awt=ALL-UNNAMED",
         "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), mainClass));
      cmd.addAll(Arrays.asList(args));
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      InputStream in = p.getInputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) != -1;)
         out.write(buf, 0, n);
      assertTrue(p.waitFor(120, TimeUnit.SECONDS));
      Run r = new Run();
      r.out = new String(out.toByteArray(), StandardCharsets.UTF_8);
      r.status = p.exitValue();
      return r;
   }

   @Test
   public void startOpensMainWindowBehindLicenceAndExitCloses() throws Exception
   {
      Run r = run(StartHarness.class.getName(), "-session", "online");

      assertEquals(r.out, 0, r.status);
      assertTrue(r.out, r.out.contains("title Classroom"));
      for (String menu : new String[] { "File", "Edit", "View", "Tools", "Window", "Help" })
         assertTrue(r.out, r.out.contains("menu " + menu + "\n"));
      assertTrue(r.out, r.out.contains("item Edit/Preferences..."));
      assertTrue(r.out, r.out.contains("item Help/About"));
   }

   @Test
   public void twoLogFilesEndTheRun() throws Exception
   {
      Run r = run(Main.class.getName(), "-session", "online", "-log", "a.log", "b.log");

      assertEquals(r.out, 1, r.status);
      assertTrue(r.out, r.out.contains("Too many log files specified."));
   }
}
