/*
 * Gives each string of the breakout feature a key for a properties lookup, exposed through the
 * PropertiesEnum contract. Each constant stores a dotted key, mostly of the form Section.entry,
 * and propName() returns it. If a constant had no stored key, propName() would return the
 * constant's own identifier instead. Callers hold the constant, and only the key string reaches
 * the property source.
 */
package com.dormelio.groupware.breakout.module;

import com.dormelio.util.PropertiesEnum;

/**
 * Implementing PropertiesEnum lets any shared code that accepts that interface resolve these
 * constants without knowing this enum.
 */
public enum StringsProperties implements PropertiesEnum
{
  /**
   * The string argument is the actual lookup key. Renaming a constant leaves its key unchanged,
   * but editing the string points the constant at a different property entry.
   */
  BREAKOUTMODULE_TITLE("BreakoutModule.title"),
  BREAKOUTMODULE_MAINROOMNAME("BreakoutModule.mainRoomName"),
  BREAKOUTMODULE_JOINMENU("BreakoutModule.joinMenu"),
  BREAKOUTMODULE_MAINROOM("BreakoutModule.mainRoom"),
  BREAKOUTMODULE_PRIVROOM("BreakoutModule.privRoom"),
  BREAKOUTMODULE_CREATEROOM("BreakoutModule.createRoom"),
  BREAKOUTMODULE_MORESUBMENU("BreakoutModule.moreSubmenu"),
  BREAKOUTMODULE_CLOSE("BreakoutModule.close"),
  BREAKOUTMODULE_CLOSEALL("BreakoutModule.closeAll"),
  BREAKOUTMODULE_RENAMEROOM("BreakoutModule.renameRoom"),
  BREAKOUTMODULE_ENTERROOM("BreakoutModule.enterRoom"),
  BREAKOUTMODULE_REJOIN("BreakoutModule.rejoin"),
  BREAKOUTMODULE_REJOINALL("BreakoutModule.rejoinAll"),
  BREAKOUTMODULE_DISTRIBUTE("BreakoutModule.distribute"),
  BREAKOUTMODULE_REDISTRIBUTE("BreakoutModule.redistribute"),
  BREAKOUTMODULE_SELFMOVEMODE("BreakoutModule.selfMoveMode"),
  BREAKOUTMODULE_SELFMENU("BreakoutModule.selfMenu"),
  BREAKOUTMODULE_CREATEPROMPT("BreakoutModule.createPrompt"),
  BREAKOUTMODULE_CREATETITLE("BreakoutModule.createTitle"),
  BREAKOUTMODULE_RENAMEPROMPT("BreakoutModule.renamePrompt"),
  BREAKOUTMODULE_RENAMETITLE("BreakoutModule.renameTitle"),
  BREAKOUTMODULE_TOOLONGMSG("BreakoutModule.tooLongMsg"),
  BREAKOUTMODULE_TOOLONGTITLE("BreakoutModule.tooLongTitle"),
  BREAKOUTMODULE_MOVINGTELEPHONYCLIENTINTOGRPWITHNOBRDGE("BreakoutModule.movingTelephonyClientIntoGrpWithNoBrdge"),
  BREAKOUTMODULE_MOVINGTELEPHONYBRIDGEINTOGRPWITHNOTELEPHONYCLIENTS("BreakoutModule.movingTelephonyBridgeIntoGrpWithNoTelephonyClients"),
  BREAKOUTMODULE_MOVINGTELEPHONYBRIDGEOUTOFGRPWITHTELEPHONYCLIENTS("BreakoutModule.movingTelephonyBridgeOutOfGrpWithTelephonyClients"),
  BREAKOUTMODULE_DISTRIBUTIONTELEPHONYWARNTITLE("BreakoutModule.distributionTelephonyWarnTitle"),
  BREAKOUTMODULE_DISTRIBUTIONTELEPHONYWARNUNEVENDISTRIBUTION("BreakoutModule.distributionTelephonyWarnUnevenDistribution"),
  BREAKOUTMODULE_DISTRIBUTIONTELEPHONYWARNMOVEDMODERATORS("BreakoutModule.distributionTelephonyWarnMovedModerators"),
  BREAKOUTMODULE_MOVETOROOM("BreakoutModule.moveToRoom"),
  BREAKOUTMODULE_DEFAULTGROUPNAME("BreakoutModule.defaultGroupName"),
  /**
   * Keys from here on use the BreakoutBean, Distributor and command-name prefixes instead of
   * BreakoutModule, so entries are grouped by section in the properties source.
   */
  BREAKOUTBEAN_ERRORTITLE("BreakoutBean.errorTitle"),
  BREAKOUTBEAN_PRIVATEROOMNAME("BreakoutBean.privateRoomName"),
  BREAKOUTBEAN_DUPLICATEROOMMSG("BreakoutBean.duplicateRoomMsg"),
  BREAKOUTBEAN_DUPLICATEROOMTITLE("BreakoutBean.duplicateRoomTitle"),
  BREAKOUTBEAN_RENAMEMAINMSG("BreakoutBean.renameMainMsg"),
  BREAKOUTBEAN_RENAMEMAINTITLE("BreakoutBean.renameMainTitle"),
  DISTRIBUTOR_TITLE("Distributor.title"),
  DISTRIBUTOR_INCLUDEMODERATORS("Distributor.includeModerators"),
  DISTRIBUTOR_ROOMNAMELABEL("Distributor.roomNameLabel"),
  DISTRIBUTOR_DEFAULTROOMNAME("Distributor.defaultRoomName"),
  DISTRIBUTOR_ROOMCOUNTLABEL("Distributor.roomCountLabel"),
  DISTRIBUTOR_DISTRIBUTE_OPTIONS("Distributor.distributeOptions"),
  DISTRIBUTOR_DONTMOVE("Distributor.dontMove"),
  DISTRIBUTOR_DISTRIBUTE("Distributor.distribute"),
  DISTRIBUTOR_DIVIDE("Distributor.divide"),
  DISTRIBUTOR_CREATE("Distributor.create"),
  DISTRIBUTOR_CANCEL("Distributor.cancel"),
  /**
   * Command keys carry a badParam or badContext prefix in the part after the dot, kept exactly as
   * spelled so they match the property entries.
   */
  CLOSEALLROOMSCMD_BADCONTEXTNOROOMS("CloseAllRoomsCmd.badContextNoRooms"),
  CLOSEROOMCMD_BADPARAMROOMNAMENOTSET("CloseRoomCmd.badParamRoomNameNotSet"),
  CLOSEROOMCMD_BADPARAMROOMNOTFOUND("CloseRoomCmd.badParamRoomNotFound"),
  CREATEROOMCMD_BADPARAMROOMNAMENOTSET("CreateRoomCmd.badParamRoomNameNotSet"),
  CREATEROOMCMD_BADPARAMBASEROOMNAMENOTSET("CreateRoomCmd.badParamBaseRoomNameNotSet"),
  CREATEROOMCMD_BADCONTEXTROOMALREADYEXISTS("CreateRoomCmd.badContextRoomAlreadyExists"),
  CREATEROOMSANDDISTRIBUTECMD_BADPARAMROOMCOUNTTOOSMALL("CreateRoomsAndDistributeCmd.badParamRoomCountTooSmall"),
  CREATEROOMSANDDISTRIBUTECMD_BADPARAMROOMCOUNTTOOLARGE("CreateRoomsAndDistributeCmd.badParamRoomCountTooLarge"),
  CREATEROOMSANDSPLITCMD_BADPARAMGROUPSIZETOOSMALL("CreateRoomsAndSplitCmd.badParamGroupSizeTooSmall"),
  CREATEROOMSANDSPLITCMD_BADPARAMGROUPSIZETOOLARGE("CreateRoomsAndSplitCmd.badParamGroupSizeTooLarge");

  /**
   * Every constant listed above passes a key, so this field is set for each of them. It could be
   * null only for a constant declared without arguments.
   */
  private String propertyName;

  /**
   * A constant declared without an argument would come here and leave propertyName null, so
   * propName() would fall back to name().
   */
  private StringsProperties()
  {
  }

  private StringsProperties(String propName)
  {
    propertyName = propName;
  }

  @Override
  public String propName()
  {
    // For example, BREAKOUTMODULE_TITLE returns "BreakoutModule.title". A constant with a null key
    // would return its identifier exactly as declared, in upper case with underscores.
    return propertyName == null ? name() : propertyName;
  }
}
