/*
 * Prints the sample text with each #, | or @ token of 2 to 15 characters wrapped in a span whose
 * onclick calls iOpenChannel.
 */
package net.eldador.llama;

public class Test {

    private static String SAMPLE_TEXT = "Test1 #Botdom Test2 @exampleauthor.";

    public static void main(String[] args) {
        System.out.println(SAMPLE_TEXT.replaceAll("([#|@][a-zA-Z][a-zA-Z0-9-]{1,14})", "<span onclick=\"cria.iOpenChannel(QUOTE$1QUOTE);\">$1</span>"));
    }
}
