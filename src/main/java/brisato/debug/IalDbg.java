package brisato.debug;

/**
 * Where debug lines go.
 */
public interface IalDbg {
    void writeLog(String line);
}
