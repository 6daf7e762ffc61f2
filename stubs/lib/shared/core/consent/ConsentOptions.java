// Stand-in for the consent library's options: the texts the consent dialog shows.
package lib.shared.core.consent;

public class
  ConsentOptions  {

  public String
    privacyText;
  public String
    revokeInfoText;
}
