/*
 * Settings of the 03.48 secured packets: the header fields (SPI, KIc, KID, TAR in hex), the
 * counter, whether a proof of receipt is awaited, and how command lists are packed.
 */
package it.incard.jside.ascom.model.config;

public class Config0348 {

	private String spi = "1001";
	private String kic = "00";
	private String kid = "00";
	private String tar = "000001";
	/**
	 * The counter of the last packet built.
	 */
	private long counter = 0;
	private String porConfiguration = Config0348Const.TAG_POR_REPLY;
	private String mode = Config0348Const.TAG_MODE_COMPACT;
	private String lengthCoding = Config0348Const.TAG_LENGTH_CODING_DEFINITE;

	public String getSpi() {
		return spi;
	}

	public void setSpi(String spi) {
		this.spi = spi;
	}

	public String getKic() {
		return kic;
	}

	public void setKic(String kic) {
		this.kic = kic;
	}

	public String getKid() {
		return kid;
	}

	public void setKid(String kid) {
		this.kid = kid;
	}

	public String getTar() {
		return tar;
	}

	public void setTar(String tar) {
		this.tar = tar;
	}

	public long getCounterAsLong() {
		return counter;
	}

	public void setCounter(long counter) {
		this.counter = counter;
	}

	public String getPORConfiguration() {
		return porConfiguration;
	}

	public void setPORConfiguration(String porConfiguration) {
		this.porConfiguration = porConfiguration;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getLengthCoding() {
		return lengthCoding;
	}

	public void setLengthCoding(String lengthCoding) {
		this.lengthCoding = lengthCoding;
	}
}
