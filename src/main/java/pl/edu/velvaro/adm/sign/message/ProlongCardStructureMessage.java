package pl.edu.velvaro.adm.sign.message;

/**
 * Adds one string field, structure, to those of AbstractProlongCardMessage.
 */
public class ProlongCardStructureMessage extends AbstractProlongCardMessage {
	private String structure;
	
	public String getStructure() {
		return structure;
	}
	
	public void setStructure(final String structure) {
		this.structure = structure;
	}
}
