/*
 * Runs Test.main with standard output captured in a buffer and checks the one printed line, in
 * which a channel name and an at-name are each wrapped in a span whose onclick opens that channel.
 */
package net.eldador.llama;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class TestTest {

    @org.junit.Test
    public void mainPrintsTheLinkedLine() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            Test.main(new String[0]);
        } finally {
            // Restored in finally, so a main that throws cannot leave later tests writing into the
            // buffer.
            System.setOut(out);
        }
        assertEquals("Test1 <span onclick=\"cria.iOpenChannel(QUOTE#BotdomQUOTE);\">#Botdom</span> Test2 "
                + "<span onclick=\"cria.iOpenChannel(QUOTE@exampleauthorQUOTE);\">@exampleauthor</span>."
                + System.lineSeparator(), buffer.toString());
    }
}
