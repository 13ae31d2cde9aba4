package pl.edu.velvaro.adm.sign.card.params;

/**
 * Klasa zawierająca definicje enumów służących
 * do określania statusu karty oraz typu karty.
 */
public abstract class CardTypes {
	/**
	 * Model karty.
	 */
	public enum TYPE {UNKNOWN, OBERTHUR, CENCERT, CRYPTOCARD,
		/**
		 * CERTUM through THALES continue the list of card models; UNKNOWN stands for any card not
		 * matched to one of them.
		 */
		CERTUM, SIGILLUM, GRAPHITE, M_SZAFIR, EUROCERT, THALES}
	/**
	 * Służy podziałowi na <code>SELECardy</code> i
	 * <code>PKCSCard</code>; z grubsza w tym zakresie, co
	 * enum <code>TYPE</code>, tyle że jako coś bardziej
	 * rzeczywistego niż historyczna nazwa modelu.
	 * 
	 */
	public enum STYPE {UNKNOWN, SELSCARD, PKCSCARD}
	/**
	 * Zwraca informację o stanie karty.
	 */
	public enum CSTAT {NOT_READY, READY}
}
