/*
 * Lists the license tiers that a License can carry.
 */
package net.eldador.llama.cria.android.util.licensing;

/**
 * Licensing enumerator
 */
public enum LicenseType {
    PRO_GENUINE, PRO, TRIAL, LITE, UNLICENSED
}
