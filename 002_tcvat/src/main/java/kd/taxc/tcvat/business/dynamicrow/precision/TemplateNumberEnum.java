/*
 * Maps declaration template numbers to a type string and a precision handler, each handler built
 * once when the enum loads and shared by every lookup. getPrecisionHandler scans the constants in
 * declaration order and returns the handler of the first one whose number matches.
 */
package kd.taxc.tcvat.business.dynamicrow.precision;

import kd.taxc.tcvat.business.dynamicrow.precision.handle.NcpDgHandle;
import kd.taxc.tcvat.business.dynamicrow.precision.handle.TaxRefundHandle;
import kd.taxc.tcvat.business.dynamicrow.precision.handle.TcvatHljnmHandle;
import kd.taxc.tcvat.business.dynamicrow.precision.handle.TcvatZjHandle;
import kd.taxc.tcvat.business.dynamicrow.precision.handle.TcvatZzsybnsrHandle;

/**
 * 模板编号与精度处理器的对应关系
 */
public enum  TemplateNumberEnum {
    VAT202206("VAT202206","zzsybnsr", new TcvatZzsybnsrHandle()),
    VAT202206_A("VAT202206-A","zzsybnsr", new TcvatZzsybnsrHandle()),
    VAT202206_B("VAT202206-B","zzsybnsr", new TcvatHljnmHandle()),
    VAT202206_ZJ("VAT202206-ZJ","zzsybnsr", new TcvatZjHandle()),
    NCP_HDKC_DG("NCP_HDKC_DG","ncpdg", new NcpDgHandle()),
    TDSSQB("TDSSQB","tcvat_taxrefund", new TaxRefundHandle());

    String number;
    String type;
    PrecisionHandler handle;

    TemplateNumberEnum(String number, String type, PrecisionHandler handle) {
        this.number  = number;
        this.type = type;
        this.handle = handle;
    }

    /**
     * Matching ignores case, so "vat202206-a" selects VAT202206_A; an unmatched number yields
     * null, and a null number throws NullPointerException.
     */
    public static PrecisionHandler getPrecisionHandler(String number){

        for(TemplateNumberEnum templateNumberEnum:TemplateNumberEnum.values()){
            if(number.equalsIgnoreCase(templateNumberEnum.getNumber())){
                return templateNumberEnum.getHandle();
            }
        }
        return null;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public PrecisionHandler getHandle() {
        return handle;
    }

    /**
     * Enum constants are singletons, so replacing the handler changes what every later lookup for
     * this template returns.
     */
    public void setHandle(PrecisionHandler handle) {
        this.handle = handle;
    }
}
