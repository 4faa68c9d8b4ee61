// Stand-in for the maker's IBankInfoF7Service: an extension that may replace the bank-account list of the
// payee.
package kd.sdk.fi.fr.extpoint;

import kd.bos.list.ListShowParameter;

public interface IBankInfoF7Service {

    ListShowParameter setBankF7Filter(ListShowParameter listShowParameter, String extArgs);
}
