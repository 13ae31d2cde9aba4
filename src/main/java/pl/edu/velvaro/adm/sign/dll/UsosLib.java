/*
 * Maps native functions of the library loaded under the name "karta" into Java through JNA, and
 * each function returns an int status. The library is loaded once, when the interface is first
 * initialized, so a missing native library fails at that point. String arguments go in as native
 * strings. byte[] arguments are passed as native memory and copied back after the call, so they
 * can carry output; the caller chooses their size.
 */
package pl.edu.velvaro.adm.sign.dll;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * Funkcje bibliotek ELS (karta.dll i biblioteki, które ładuje), tylko dla Windows.
 */
public interface UsosLib extends Library {

    /**
     * Native.load resolves "karta" with the platform's library naming and search path, for example
     * karta.dll on Windows, and throws UnsatisfiedLinkError if nothing is found.
     */
    UsosLib library = Native.load("karta", UsosLib.class);

    int dll_init();

    int dll_drukuj_przygotowanie_form(byte[] nrBezstyk, byte[] msg);

    /**
     * JNA binds arguments by position only, so the order, count and types here must match the
     * native function exactly; names play no part.
     */
    int dll_drukuj_wedlug_wzorca(String opisFormatu, String sciezka, String par1, String par2,
            String par3, String par4, String par5, String par6, String par7, String par8,
            String par9, String par10, String par11, String par12, String par13, String par14,
            String par15, String par16, String par17, String par18, String par19, int czasDruku,
            byte[] msg);

    int dll_modyfikuj_nr_bibl(String kluczSystemowy, String kluczBiblioteczny, String nrBibl);

    int dll_personalizacja_drukuj(String imie, String imie2, String nazwisko, String pesel,
            String dataWydania, String adres, String uczelnia, String indeks, String kodKreskowy,
            String rodzaj);

    int dll_personalizacja_inicjuj_styk(String kluczSystemowy, String kluczAdministracyjny, int powtorz);

    int dll_personalizacja_koduj_bezstyk(String kluczeMifare, int powtorz);

    int dll_personalizacja_koduj_styk(String kluczSystemowy, String kluczAdministracyjny,
            String imie, String imie2, String nazwisko, String pesel, String uczelnia, String indeks,
            String duplikat, String waznosc, String nrStyk, String kluczKarty, String certyfikat,
            String rodzaj);

    int dll_personalizacja_koduj_styk_p(String kluczSystemowy, String kluczAdministracyjny);

    int dll_personalizacja_koduj_styk_rozsz(String kluczSystemowy, String kluczAdministracyjny,
            String imie, String imie2, String nazwisko, String pesel, String uczelnia, String indeks,
            String duplikat, String waznosc, String nrStyk, String kluczKarty, String certyfikat,
            String rodzaj, String kluczBiblioteczny, String nrBibl);

    int dll_personalizacja_przygotowanie();

    int dll_personalizacja_wczytaj_bezstyk(byte[] nrBezstyk, int powtorz);

    int dll_personalizacja_wczytaj_styk(byte[] nrStyk, byte[] daneKarty, int powtorz);

    int dll_pokaz_cert(byte[] cert, byte[] msg);

    int dll_przedluz(String waznosc, String nrStyk, String kluczSystemowy, String kluczKarty,
            String certyfikat, byte[] msg);

    int dll_przedluz_gotowcem(String kluczSystemowy, String kluczKarty, String struktura,
            String certyfikat, byte[] msg);

    int dll_przygotuj_przedluzenie(String imie, String imie2, String nazwisko, String pesel,
            String uczelnia, String indeks, String duplikat, String waznosc, String nrStyk,
            String certyfikat, String rodzaj, byte[] struktura, byte[] msg);

    /**
     * JNA copies each of the six arrays back after the call, so their contents after return are
     * what the native code left there.
     */
    int dll_rozkoduj_certyfikat(byte[] cert, byte[] wydawca, byte[] waznyOd, byte[] waznyDo,
            byte[] temat, byte[] nrSeryjny);

    int dll_wczytaj(byte[] imie, byte[] imie2, byte[] nazwisko, byte[] pesel, byte[] nrStyk,
            byte[] uczelnia, byte[] indeks, byte[] duplikat, byte[] waznosc, byte[] certyfikat,
            byte[] rodzaj, byte[] msg);

    int dll_wczytaj_bezstyk(byte[] nrBezstyk, byte[] msg);

    int dll_wczytaj_certyfikat(byte[] cert, byte[] msg);

    int dll_wczytaj_nr_bibl(byte[] nrBibl, byte[] msg);

    int dll_wczytaj_styk(byte[] nrStyk, byte[] msg);
}
