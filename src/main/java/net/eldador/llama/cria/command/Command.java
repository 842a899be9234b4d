package net.eldador.llama.cria.command;

import java.util.ArrayList;

import net.eldador.llama.cria.Cria;

/**
 * Definition for a command
 *
 */
public abstract class Command {
    /**
     * Stays null until mount() is called, and getHelpText() and subclasses dereference it.
     */
    private Cria client;
    private String name, description;
    private ArrayList<String> syntax;

    /**
     * A command with the provided name.
     */
    public Command(String name) {
        // Description starts empty and syntax starts as an empty list, so help text never prints
        // "null" for them.
        this.name = name;
        this.description = "";
        this.syntax = new ArrayList<String>();
    }

    /**
     * Sets the client that this command is mounted to.
     */
    public final void mount(Cria client) {
        this.client = client;
    }

    /**
     * Builds HTML with one bracketed entry per syntax form, each prefixed by the client's local
     * trigger and the name. With no syntax forms, it ends at "Syntax: ".
     */
    protected final String getHelpText() {
        String ret = "";
        ret += "<b>Help:</b> " + this.name + "<br/>";
        ret += "<b>Description:</b> " + this.description + "<br/>";
        ret += "<b>Syntax:</b> ";
        for (int i = 0; i < syntax.size(); i++) {
            ret += "<b>[</b>";
            ret += this.getClient().getLocalTrigger() + this.name + " " + this.syntax.get(i);
            ret += "<b>]</b> ";
        }
        return ret;
    }

    protected final Cria getClient() {
        return this.client;
    }

    public final String getName() {
        return this.name;
    }

    public final String getDescription() {
        return this.description;
    }

    /**
     * Returns the live list, so changes made by callers show up in later help text.
     */
    public final ArrayList<String> getSyntax() {
        return this.syntax;
    }

    protected final void setDescription(String description) {
        this.description = description;
    }

    protected final void addSyntax(String newSyntax) {
        this.syntax.add(newSyntax);
    }

    /**
     * The method is to be used to send a formatted message help for the command itself.
     */
    public abstract void showHelp();
}
