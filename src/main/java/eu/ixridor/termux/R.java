package eu.ixridor.termux;

public final class R {
    private R() {}
}
