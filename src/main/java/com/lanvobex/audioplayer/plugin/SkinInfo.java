/*
 * Parses a skin package's XML description into this skin's metadata and a tree of configurable
 * options. parseSkinXml reads the root tag's attributes and fills label, package, icon and id
 * prefix. It then hands the same parser to fillFromXml, which walks the child tags and sends each
 * one to a parse method that returns a finished option or null. Categories and pages are kept on a
 * deque of open containers, so each option lands in the innermost one, and include tags recurse
 * into another XML resource with the same deque. Flag bit 4 selects a lite pass that skips names,
 * descriptive text and nesting, and bit 1 loads the app icon.
 */
package com.lanvobex.audioplayer.plugin;

import common.OverlapMap;
import common.ResourceDrawableSource;
import common.ErrorLog;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.lanvobex.utils.AUtils;
import com.lanvobex.utils.ParseUtils;
import com.lanvobex.utils.TUtils;

import org.xmlpull.v1.XmlPullParser;

import unnamed.SkinDiscovery;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Skin info parsed from a skin package's XML.
 */
public class SkinInfo extends SkinPageOptions {
	/**
	 * In this class it is read only by toString, which prints its description.
	 */
	public SkinInfo otherSkinInfo;
	public String packageName, versionName, label, description2, filePath;
	public Drawable icon2;
	public boolean isBuiltin, forceGlobalOptions, isLight, legacyCompat;
	public OverlapMap globalOptions;
	public int styleRes, modeRes;
	/**
	 * isUsable treats the value 1 as not usable.
	 */
	public int installState = 0;
	public ApplicationInfo appInfo;
	/**
	 * Placeholder until parseSkinXml replaces it with the output of buildIdPrefix.
	 */
	public String idPrefix = "~";
	public boolean isHidden;
	public String author;

	// Set by parseSkinXml
	public int newPadding = -1;
	/**
	 * Creation index given to the constructor, fixed for the object's lifetime.
	 */
	public final int index2;

	public SkinInfo(int indexOfCreation) {
		index2 = indexOfCreation;
	}

	/**
	 * Expects xpp to sit on the skin's root start tag, because it reads that tag's attributes
	 * before walking its children. Returns false only when the name attribute resolves to an empty
	 * string. Otherwise it returns true, even if child parsing logged errors. Bit 4 of flags means
	 * lite mode, with no label, author, description or nesting, and bit 1 loads the app icon.
	 */
	public final boolean parseSkinXml(PackageManager pm, ApplicationInfo appInfo, XmlResourceParser xpp, Resources packageRes, String packageName, File baseCodePackage,
									 boolean builtin, int flags) {
		final boolean createOptions = (flags & 4) != 0;

		if (builtin) {
			// Set before the attribute loop, so an explicit allowNewPadding can still override it
			// for built-in skins.
			newPadding = 1;
		}

		final int attrCount = xpp.getAttributeCount();
		for (int i = 0; i < attrCount; i++) {
			String attr = xpp.getAttributeName(i);

			switch (attr) {
				// darkMode sets isLight, lightMode clears it
				case "lightMode":
				case "darkMode":
					// Only the first of lightMode or darkMode is taken; a second one is logged and
					// ignored, which keeps modeRes and isLight from the same attribute.
					if (modeRes == 0) {
						modeRes = xpp.getAttributeResourceValue(i, 0);
						isLight = attr.charAt(0) == 'd';
					} else {
						Log.e("SkinInfo", "fillFromXml already has " + ((attr.charAt(0) == 'l') ? "darkMode" : "lightMode") + " attribute=" + attr + " tag=" + xpp.getName()
								+ " at " + xpp.getPositionDescription() + " packageName=" + packageName);
					}
					break;
				case "name":
					description = SkinDiscovery.getAttributeString(packageRes, xpp, i);
					if (TUtils.isEmpty(description)) {
						Log.e("SkinInfo", "bad attribute=" + attr + " at " + xpp.getPositionDescription() + " app=" + packageName);
						// Returns before label, package and children are set, leaving the object
						// only partly filled.
						return false;
					}
					break;
				case "allowNewPadding":
					// True is also the fallback, so a value that can't be read as a boolean gives
					// 1.
					newPadding = (xpp.getAttributeBooleanValue(i, true)) ? 1 : 0;
					break;
				case "author":
					if (!createOptions) {
						author = SkinDiscovery.getAttributeString(packageRes, xpp, i);
						if (author != null) {
							author = author.trim();
						}
						if (TUtils.isEmpty(author)) {
							// A missing, empty or whitespace-only author becomes "...", so the
							// field is never left empty after a full pass.
							author = "...";
						}
					}
					break;
				case "forceGlobalOptions":
					forceGlobalOptions = xpp.getAttributeBooleanValue(i, false);
					break;
				case "style":
					styleRes = xpp.getAttributeResourceValue(i, 0);
					break;
				case "description":
					if (!createOptions) {
						description2 = SkinDiscovery.getAttributeString(packageRes, xpp, i);
						if (description2 != null) {
							description2 = description2.trim();
						}
					}
					break;
				default:
					Log.e("SkinInfo", "fillFromXml unknown attribute=" + attr + " tag=" + xpp.getName() + " at "
							+ xpp.getPositionDescription() + " packageName=" + packageName);
					break;
			}
		}

		String infoLabel;
		// Lite mode leaves label null; the full pass takes the app label from the package manager.
		if (createOptions) {
			infoLabel = null;
		} else {
			infoLabel = appInfo.loadLabel(pm).toString();
			if (infoLabel == null) {
				infoLabel = "";
			}
		}
		label = infoLabel;
		this.appInfo = appInfo;
		isBuiltin = builtin;
		// Built-in skins keep packageName and filePath unset, and they also get the "skin_" form
		// of the id prefix below.
		if (!builtin) {
			this.packageName = packageName;
		}
		if (!builtin && baseCodePackage != null) {
			filePath = baseCodePackage.getAbsolutePath();
		}

		if ((flags & 1) != 0) {
			icon2 = AUtils.getAppIcon(pm, appInfo);
		}

		// Depends on styleRes from the style attribute, so it must run after the attribute loop.
		idPrefix = buildIdPrefix(styleRes, builtin ? null : packageName);

		// The deque holds the open containers with this root first. Lite mode passes null, which
		// makes fillFromXml skip creating and closing categories and pages.
		final ArrayDeque<SkinBaseSubCatOptions> parentDeque = (createOptions) ? null : new ArrayDeque<>();
		if (!createOptions) {
			parentDeque.add(this);
		}
		fillFromXml(xpp, packageRes, appInfo, createOptions, parentDeque, this, this);

		// Older skins of this publisher always get the new padding
		if (!builtin && this.packageName != null && this.packageName.startsWith("com.skinvendor.") && appInfo.targetSdkVersion < 30) {
			// Runs after the attribute loop, so it overrides allowNewPadding. It needs
			// this.packageName, which stays null for built-in skins.
			legacyCompat = true;
			newPadding = 1;
		}

		return true;
	}

	/**
	 * Walks tags until the closing tag of the element the parser was on at entry, or the end of
	 * the document. Options are appended to currentSubOptions, the child list of the innermost
	 * open category or page, and currentPage is the innermost open page, which supplies the next
	 * page index. Any exception ends the walk and is only logged, so options added before it
	 * remain.
	 */
	public final void fillFromXml(final XmlResourceParser xpp, Resources packageRes, final ApplicationInfo appInfo, final boolean noNames,
			final ArrayDeque<SkinBaseSubCatOptions> parentDeque, SkinBaseSubCatOptions catOrRoot, SkinPageOptions floatingOrCurrentPage) {
		try {
			SkinPageOptions currentPage = floatingOrCurrentPage;
			final int outerDepth = xpp.getDepth();
			ArrayList<SkinOption> currentSubOptions = catOrRoot.subOptions;
			SkinBaseSubCatOptions currentCatOrPage = catOrRoot;
			for (int token = 0; (token = xpp.next()) != XmlPullParser.END_DOCUMENT; ) {
				// An end tag reports the same depth as its start tag, so this stops at the closing
				// tag of the entry element and not at nested children.
				if (token == XmlPullParser.END_TAG && xpp.getDepth() <= outerDepth) {
					break;
				}
				if (token == XmlPullParser.TEXT) { // For e.g. "\n" tokens
					continue;
				}
				if (token == XmlPullParser.END_TAG) {
					if (parentDeque != null) {
						final String tag = xpp.getName();
						switch (tag) {
							case "category":
							case "page":
								// Pops the closing container and makes the new top the target for
								// the options that follow. If the deque becomes empty, the
								// previous target is kept.
								final SkinBaseSubCatOptions lastCurrentCatOrPage = parentDeque.pollLast();
								final SkinBaseSubCatOptions newPage = parentDeque.peekLast();
								if (newPage != null) {
									currentCatOrPage = newPage;
									currentSubOptions = currentCatOrPage.subOptions;
								}

								SkinPageOptions newCurrentPage = null;

								// Searches from innermost outward for the nearest page, so page
								// indices continue in the right parent after a category closes.
								Iterator<SkinBaseSubCatOptions> descendingIterator = parentDeque.descendingIterator();
							 	for (; descendingIterator.hasNext(); ) {
									final SkinBaseSubCatOptions p = descendingIterator.next();
									if (p instanceof SkinPageOptions) {
										newCurrentPage = (SkinPageOptions)p;
										break;
									}
								}

								if (newCurrentPage == null) {
									Log.e("SkinInfo", "BAD </" + tag + "> - no parent page lastCurrentCatOrPage=" + lastCurrentCatOrPage + " " + xpp.getPositionDescription());
									// Falls back to the skin root, itself a page, when no page is
									// left on the deque.
									currentPage = this;
								} else {
									currentPage = newCurrentPage;
								}
								break;
						}
					}
				} else if (token == XmlPullParser.START_TAG) {
					final String tagName = xpp.getName();
					switch (tagName) {
						case "option": {
							SkinOption option = parseSkinOption(xpp, packageRes, false, noNames);
							if (option != null) {
								currentSubOptions.add(option);
							}
							}
							break;

						case "radio":
						case "popup":
						case "multiSwitch": {
							// Select types: 0 - radio, 1 - popup, 3 - multiSwitch
							final int type;
							switch (tagName) {
								case "popup": type = 1; break;
								case "radio": type = 0; break;
								case "multiSwitch": type = 3; break;
								default: throw new IllegalArgumentException(); // Never
							}
							// parseSelect consumes the select's children up to its end tag, so
							// this loop resumes after that tag.
							SkinSelectableSkinOptions selectableSkinOptions = parseSelect(xpp, packageRes, appInfo, noNames, type);
							if (selectableSkinOptions != null) {
								if (type == 0) {
									currentSubOptions.add(selectableSkinOptions);
								} else if (type == 3) {
									if (!noNames && TUtils.isEmpty(selectableSkinOptions.description)) {
										Log.e("SkinInfo", "fillFromXml name required for multiSwitch=" + selectableSkinOptions + " for skin=" + this
												+ " at " + xpp.getPositionDescription());
										// Leaves the tag switch, so the unnamed multiSwitch is
										// dropped.
										break;
									}

									currentSubOptions.add(selectableSkinOptions);
								} else { // Popup
									if (!noNames && TUtils.isEmpty(selectableSkinOptions.description)) {
										Log.e("SkinInfo", "fillFromXml name required for popup=" + selectableSkinOptions + " for skin=" + this +
												" at " + xpp.getPositionDescription());
										break;
									}

									// Few short single-line children switch the popup to style 3
									if (!noNames && !selectableSkinOptions.allowMulti) {
										final ArrayList<SkinOption> options = selectableSkinOptions.optionList;
										final int optionsSize = options.size();
										if (optionsSize < 4) {
											boolean noNorm = false;

											for (int j = 0; j < optionsSize; j++) {
												SkinOption option = options.get(j);
												if (option.description == null || option.description.length() > 24
														|| TUtils.isMultiline(option.description)) {
													noNorm = true;
													break;
												}
											}

											if (!noNorm) {
												selectableSkinOptions.style = 3;
												// In style 3 a placeholder summary format is
												// discarded.
												if (selectableSkinOptions.summaryFormat != null &&TUtils.isPlaceholder(selectableSkinOptions.summaryFormat)) {
													selectableSkinOptions.summaryFormat = null;
												}
											}
										}
									}

									currentSubOptions.add(selectableSkinOptions);
								}
							}
							}
							break;

						case "seekbar":
							final SkinSeekbarOption seekBar = parseSeekbarOption(xpp, packageRes, noNames);
							if (seekBar != null) {
								currentSubOptions.add(seekBar);
							}
							break;

						case "seekbarOptions": {
							SkinSelectableSkinOptions selectableOptions = parseSelect(xpp, packageRes, appInfo, noNames, 2);
								if (selectableOptions != null) {
									currentSubOptions.add(selectableOptions);
								}
							}
							break;

						case "globalOption":
							// Stores into globalOptions and adds nothing to the current list.
							parseGlobalOption(xpp);
							break;

						case "category":
						case "page": {
							final boolean isPage = !noNames && "page".equals(tagName);
							// The current page's flags field counts its child pages, so the first
							// page gets 0, the next 1, and so on. Categories and lite-mode pages
							// get -1, which makes parsePageOrCategory build a category.
							final int pageIndex = (isPage) ? currentPage.flags++ : -1;

							// In lite mode no container is made, but the tag's children still come
							// through this loop, so they land flat in the current list.
							if (parentDeque != null) {
								final SkinBaseSubCatOptions categoryOrPage = parsePageOrCategory(xpp, packageRes,
										pageIndex, noNames);

								currentCatOrPage = categoryOrPage;
								// Added to the parent's list before switching into it, so the
								// container sits at the position of its start tag.
								currentSubOptions.add(currentCatOrPage);
								currentSubOptions = currentCatOrPage.subOptions;
								parentDeque.add(currentCatOrPage);

								if (isPage) {
									currentPage = (SkinPageOptions)currentCatOrPage;
								}
							}
							}
							break;

						case "msg": // Not in lite mode
							if (!noNames) {
								// parseMsg may mark the previous sibling as checked, so it
								// receives the list before the msg is appended.
								currentSubOptions.add(parseMsg(xpp, packageRes, currentSubOptions));
							}
							break;

						case "include": {
							// <include file="inc.xml"/>
							int fileRes = xpp.getAttributeResourceValue(null, "file", 0);
							// Resources.ID_NULL is 0, the default returned when the file attribute
							// is missing.
							if (fileRes != Resources.ID_NULL) {
								try (XmlResourceParser includeXpp = packageRes.getXml(fileRes)) {
									// Recurses with the shared deque, but this frame's
									// currentCatOrPage and currentPage are not moved by containers
									// opened in the included file. Failures there are logged and
									// this file keeps parsing, and try-with-resources closes the
									// included parser.
									fillFromXml(includeXpp, packageRes, appInfo, noNames, parentDeque, currentCatOrPage, currentPage);
								} catch (Throwable e) {
									Log.e("SkinInfo", "", e);
								}
							} else {
								Log.e("SkinInfo", "fillFromXml bad include at " + xpp.getPositionDescription() + " app=" + appInfo.packageName);
							}
							}
							break;

						default:
								Log.e("SkinInfo", "fillFromXml bad tag=" + tagName + " at " + xpp.getPositionDescription() + " app=" + appInfo.packageName);
					}
				}
			}
		} catch (Exception e) {
			Log.e("SkinInfo", "fillFromXml app=" + appInfo, e);
		}
	}

	/**
	 * Needs both option and overlapAttr as nonzero resource references; otherwise it logs and
	 * stores nothing.
	 */
	public final void parseGlobalOption(XmlResourceParser xpp) {
		int option = 0, overlapAttr = 0;
		int attrCount = xpp.getAttributeCount();
		for (int i = 0; i < attrCount; i++) {
			String attributeName = xpp.getAttributeName(i);
			switch (attributeName) {
				case "option":
					option = xpp.getAttributeResourceValue(i, 0);
					break;

				case "overlapAttr":
					overlapAttr = xpp.getAttributeResourceValue(i, 0);
					break;
			}
		}

		if (option == 0 || overlapAttr == 0) {
			Log.e("SkinInfo", "parseGlobalOption bad globalOption at " + xpp.getPositionDescription());
			return;
		}

		// The map is created on the first valid globalOption, so globalOptions stays null for
		// skins without one.
		OverlapMap globalOptions2 = globalOptions;
		if (globalOptions2 == null) {
			globalOptions2 = new OverlapMap();
			globalOptions = globalOptions2;
		}

		globalOptions2.put(option, overlapAttr);
	}

	/**
	 * Copies attributes into SkinSeekbarOption fields following the switch. The id, defaultValue,
	 * floatScale, dependency and key attributes are read even in lite mode. Returns null when the
	 * name (full pass only), the key or the id is missing.
	 */
	public final SkinSeekbarOption parseSeekbarOption(XmlResourceParser xpp, Resources packageRes, boolean noNames) {
		SkinSeekbarOption option = new SkinSeekbarOption();
		final int attrCount = xpp.getAttributeCount();
		for (int i = 0; i < attrCount; i++) {
			String attr = xpp.getAttributeName(i);

			switch (attr) {
				case "id": option.precision = xpp.getAttributeResourceValue(i, 0); break;
				case "name":
					if (!noNames) {
						option.description = SkinDiscovery.getAttributeString(packageRes, xpp, i);
					}
					break;
				case "defaultValue": option.labelRes = xpp.getAttributeIntValue(i, 0); break;
				case "summary":
					if (!noNames) {
						option.title = SkinDiscovery.getAttributeString(packageRes, xpp, i);
					}
					break;
				case "summary2": if (!noNames) {option.minLabel = SkinDiscovery.getAttributeString(packageRes, xpp, i); } break;
				case "centerLabel": if (!noNames) {option.maxLabel = SkinDiscovery.getAttributeString(packageRes, xpp, i); } break;
				case "leftLabel": if (!noNames) { option.unitLabel = SkinDiscovery.getAttributeString(packageRes, xpp, i); } break;
				case "rightLabel": if (!noNames) { option.suffix = SkinDiscovery.getAttributeString(packageRes, xpp, i); } break;
				case "snapTo": if (!noNames) { option.noValue = xpp.getAttributeIntValue(i, 0); } break;
				case "ticks": if (!noNames) { option.showValue = xpp.getAttributeBooleanValue(i, false); } break;

				case "scale":
					if (!noNames) {
						// Tries a float first and falls back to an int read if the parser throws
						// for this value.
						try {
							option.defaultValue = xpp.getAttributeFloatValue(i, 0);
						} catch (RuntimeException e) {
							option.defaultValue = xpp.getAttributeIntValue(i, 0);
						}
					}
					break;

				case "floatScale":
					try {
						option.scale = xpp.getAttributeFloatValue(i, 0);
					} catch (RuntimeException e) {
						option.scale = xpp.getAttributeIntValue(i, 0);
					}
					break;

				case "min": if (!noNames) { option.valueRes = xpp.getAttributeIntValue(i, 0); } break;
				case "max": if (!noNames) { option.max = xpp.getAttributeIntValue(i, 0); } break;
				case "step": if (!noNames) { option.step = xpp.getAttributeIntValue(i, 0); } break;
				case "dependency": option.subtitle = xpp.getAttributeValue(i); break;
				case "key": option.key = xpp.getAttributeValue(i); break;
				default: break;
			}
		}

		if (!noNames && TUtils.isEmpty(option.description)) {
			Log.e("SkinInfo", "parseSeekbarOption name required for option=" + option + " for skin=" + this + " at " + xpp.getPositionDescription());
			return null;
		}

		if (TUtils.isEmpty(option.key)) {
			Log.e("SkinInfo", "parseSeekbarOption key required for option=" + option + " for skin=" + this + " at " + xpp.getPositionDescription());
			return null;
		}

		if (option.precision == 0) {
			Log.e("SkinInfo", "parseSeekbarOption id required for option=" + option + " for skin=" + this + " at " + xpp.getPositionDescription());
			return null;
		}

		return option;
	}

	/**
	 * Reads the select's attributes, then consumes its child option tags up to its own end tag.
	 * selectType is 0 for radio, 1 for popup, 2 for seekbarOptions and 3 for multiSwitch. summary2
	 * and the three label attributes are kept only for type 2, and allowMulti only for type 1.
	 * Returns null without a key, without any valid child, or when the running SDK falls outside
	 * minSdk and maxSdk.
	 */
	public final SkinSelectableSkinOptions parseSelect(XmlResourceParser xpp, Resources packageRes, ApplicationInfo appInfo, boolean noNames, int selectType) {
		SkinSelectableSkinOptions selectOptions = new SkinSelectableSkinOptions(selectType);
		final int attrCount = xpp.getAttributeCount();
		for (int i = 0; i < attrCount; i++) {
			String attr = xpp.getAttributeName(i);
			switch (attr) {
				case "name":
					if (!noNames) {
						selectOptions.description = SkinDiscovery.getAttributeString(packageRes, xpp, i);
					}
					break;
				case "allowMulti":
					if (!noNames && selectType == 1) { // Popup only
						selectOptions.allowMulti = !xpp.getAttributeBooleanValue(i, false);
					}
					break;
				case "summary":
					if (!noNames) {
						selectOptions.summaryFormat = SkinDiscovery.getAttributeString(packageRes, xpp, i);
					}
					break;
				case "summary2":
					if (!noNames) {
						if (selectType == 2) {
							selectOptions.summary2 = SkinDiscovery.getAttributeString(packageRes, xpp, i);
						}
					}
					break;
				case "leftLabel":
					if (!noNames) {
						if (selectType == 2) {
							selectOptions.leftLabel = SkinDiscovery.getAttributeString(packageRes, xpp, i);
						}
					}
					break;
				case "centerLabel":
					if (!noNames) {
						if (selectType == 2) {
							selectOptions.centerLabel = SkinDiscovery.getAttributeString(packageRes, xpp, i);
						}
					}
					break;
				case "rightLabel":
					if (!noNames) {
						if (selectType == 2) {
							selectOptions.rightLabel = SkinDiscovery.getAttributeString(packageRes, xpp, i);
						}
					}
					break;
				case "minSdk":
					if (!noNames) {
						selectOptions.minSdk = xpp.getAttributeIntValue(i, 0);
					}
					break;
				case "maxSdk":
					if (!noNames) {
						selectOptions.maxSdk = xpp.getAttributeIntValue(i, 0);
					}
					break;
				case "dependency":
					selectOptions.subtitle = xpp.getAttributeValue(i);
					break;
				case "key":
					selectOptions.key = xpp.getAttributeValue(i);
					break;
				case "defaultValue":
					selectOptions.defaultValue = xpp.getAttributeResourceValue(i, 0);
					break;
				default: break;
			}
		}

		final ArrayList<SkinOption> options = selectOptions.optionList;

		final int outerDepth = xpp.getDepth();
		try {
			// Errors while reading children are logged, and the checks below still run on whatever
			// was collected.
			for (int token; (token = xpp.next()) != XmlPullParser.END_DOCUMENT; ) {
				if (token == XmlPullParser.END_TAG && xpp.getDepth() <= outerDepth) {
					break;
				}
				if (token == XmlPullParser.END_TAG || token == XmlPullParser.TEXT) {
					continue;
				}
				if (token == XmlPullParser.START_TAG) {
					final String tag = xpp.getName();
					if ("option".equals(tag)) {
						// With updateKey true the child's own key and overlap checks are skipped,
						// and the select's key is copied onto each child after it is added.
						SkinOption option = parseSkinOption(xpp, packageRes, true, noNames);
						if (option != null) {
							options.add(option);
							option.key = selectOptions.key;
						}
					} else {
						Log.e("SkinInfo", "parseSelect bad tag=" + tag + " app=" + appInfo + " at " + xpp.getPositionDescription());
					}
				}
			}
		} catch (Exception e) {
			Log.e("SkinInfo", "parseSelect app=" + appInfo, e);
		}

		if (TUtils.isEmpty(selectOptions.key)) {
			Log.e("SkinInfo", "parseSelect key required for select=" + selectOptions + " for skin=" + this + " at " + xpp.getPositionDescription());
			return null;
		}

		if (options.size() == 0) {
			Log.e("SkinInfo", "parseSelect child options required for select=" + selectOptions + " for skin=" + this
					+ " at " + xpp.getPositionDescription());
			return null;
		}

		// Example: minSdk 26 on an SDK 24 device drops the whole select without logging.
		if (selectOptions.minSdk > Build.VERSION.SDK_INT || selectOptions.maxSdk < Build.VERSION.SDK_INT) {
			return null;
		}

		return selectOptions;
	}

	/**
	 * updateKey is true for children of a select, where the overlapStyle/overlapAttr and key
	 * checks are skipped because the parent sets the key afterwards. A name is required only in
	 * the full pass.
	 */
	public final SkinOption parseSkinOption(XmlResourceParser xpp, Resources packageRes, boolean updateKey, boolean noNames) {
		SkinOption option = new SkinOption();
		final int attrCount = xpp.getAttributeCount();
		for (int i = 0; i < attrCount; i++) {
			String attr = xpp.getAttributeName(i);
			switch (attr) {
				case "name":
					if (!noNames) {
						option.description = SkinDiscovery.getAttributeString(packageRes, xpp, i);
					}
					break;
				case "summary":
					if (!noNames) {
						option.title = SkinDiscovery.getAttributeString(packageRes, xpp, i);
					}
					break;
				case "icon":
					if (!noNames) {
						int res = xpp.getAttributeResourceValue(i, 0);
						if (res != Resources.ID_NULL) {
							option.icon = new ResourceDrawableSource(res, packageRes);
						}
					}
					break;
				case "iconTint":
					if (!noNames) {
						readIconTint(xpp, i, option, packageRes);
					}
					break;
				case "dependency":
					option.subtitle = xpp.getAttributeValue(i);
					break;
				case "key":
					option.key = xpp.getAttributeValue(i);
					break;
				case "checkedByDefault":
					option.hidden = xpp.getAttributeBooleanValue(i, false);
					break;
				case "overlapStyle":
					option.iconRes = xpp.getAttributeResourceValue(i, 0);
					break;
				case "overlapAttr":
					option.overlapAttr = xpp.getAttributeResourceValue(i, 0);
					break;
				default: break;
			}
		}

		if (!noNames && TUtils.isEmpty(option.description)) {
			Log.e("SkinInfo", "parseSkinOption name required for option=" + option + " for skin=" + this + " at " + xpp.getPositionDescription());
			return null;
		}

		// A standalone option needs at least one of overlapStyle or overlapAttr as a nonzero
		// resource.
		if (!updateKey && option.iconRes == 0 && option.overlapAttr == 0) {
			Log.e("SkinInfo", "parseSkinOption overlapStyle or overlapAttr required for option=" + option + " for skin=" + this + " at " + xpp.getPositionDescription());
			return null;
		}

		if (!updateKey && TUtils.isEmpty(option.key)) {
			Log.e("SkinInfo", "parseSkinOption key required for option=" + option + " for skin=" + this + " at " + xpp.getPositionDescription());
			return null;
		}

		return option;
	}

	/**
	 * A pageIndex of zero or more builds a SkinPageOptions with that index, and -1 builds a
	 * SkinCategoryOptions. The icon and dependency attributes are kept only for pages.
	 */
	public final SkinBaseSubCatOptions parsePageOrCategory(XmlResourceParser xpp, Resources packageRes, int pageIndex, boolean noNames) {
		final SkinBaseSubCatOptions result;
		if (pageIndex >= 0) {
			SkinPageOptions pageOptions = new SkinPageOptions();
			pageOptions.index = pageIndex;
			result = pageOptions;
		} else {
			result = new SkinCategoryOptions();
		}


		final int attrCount = xpp.getAttributeCount();
		for (int i = 0; i < attrCount; i++) {
			String attr = xpp.getAttributeName(i);
			switch (attr) {
				case "name":
					if (!noNames) {
						result.description = SkinDiscovery.getAttributeString(packageRes, xpp, i);
					}
					break;
				case "summary":
					if (!noNames) {
						result.title = SkinDiscovery.getAttributeString(packageRes, xpp, i);
					}
					break;
				case "icon":
					if (!noNames && pageIndex >= 0) {
						((SkinPageOptions)result).order = xpp.getAttributeResourceValue(i, 0);
					}
					break;
				case "dependency":
					if (pageIndex >= 0) {
						result.subtitle = xpp.getAttributeValue(i);
					}
					break;
				case "iconTint":
					if (!noNames) {
						readIconTint(xpp, i, result, packageRes);
					}
					break;
			}
		}

		// A missing name is logged but not fatal; the container is kept under the name "UNNAMED".
		if (TUtils.isEmpty(result.description)) {
			Log.e("SkinInfo", "parsePageOrCategory name required for category or page=" + result + " for skin=" + this
					+ " at " + xpp.getPositionDescription());
			result.description = "UNNAMED";
		}

		return result;
	}

	/**
	 * parentsOptions is the list the msg will be appended to, used by the align attribute below.
	 */
	public static SkinMsg parseMsg(XmlResourceParser xpp, Resources packageRes, ArrayList<SkinOption> parentsOptions) {
		SkinMsg msg = new SkinMsg();
		final int attrCount = xpp.getAttributeCount();
		for (int i = 0; i < attrCount; i++) {
			String attr = xpp.getAttributeName(i);
			switch (attr) {
				case "icon": {
					int res = xpp.getAttributeResourceValue(i, 0);
					if (res != Resources.ID_NULL) {
						msg.icon = new ResourceDrawableSource(res, packageRes);
					}
					}
					break;
				case "line1": msg.line1 = SkinDiscovery.getAttributeString(packageRes, xpp, i); break;
				case "line2": msg.line2 = SkinDiscovery.getAttributeString(packageRes, xpp, i); break;
				case "line3": msg.line3 = SkinDiscovery.getAttributeString(packageRes, xpp, i); break;
				case "line4": msg.line4 = SkinDiscovery.getAttributeString(packageRes, xpp, i); break;
				case "smallLine1": msg.smallLine1 = SkinDiscovery.getAttributeString(packageRes, xpp, i); break;
				case "smallLine2": msg.smallLine2 = SkinDiscovery.getAttributeString(packageRes, xpp, i); break;
				case "smallLine3": msg.smallLine3 = SkinDiscovery.getAttributeString(packageRes, xpp, i); break;
				case "smallLine4": msg.smallLine4 = SkinDiscovery.getAttributeString(packageRes, xpp, i); break;

				// Alignment values: 0 - center, 1 - top, 2 - bottom
				case "iconAlign":
					// Only the exact value "top" gives 1, and any other present value gives 0.
					String v = xpp.getAttributeValue(i);
					if (v != null) {
						if (v.equals("top")) {
							msg.iconAlign = 1;
						} else {
							msg.iconAlign = 0;
						}
					}
					break;

				case "align":
					v = xpp.getAttributeValue(i);
					if (v != null) {
						if (v.equals("top")) {
							// Marks the last option already in the list as checked, and an empty
							// list marks nothing. Values other than top or bottom leave align
							// unchanged.
							msg.align = 1;
							final int s = parentsOptions.size();
							if (s > 0) {
								parentsOptions.get(s - 1).checked = true;
							}
						} else if (v.equals("bottom")) {
							msg.align = 2;
						}
					}
					break;
			}
		}

		return msg;
	}

	/**
	 * Stores the tint in the option's type field. A color resource is resolved through packageRes.
	 * Otherwise "default" gives 1, "none" gives 0, and any other string goes to
	 * ParseUtils.parseColor with the current type as its first argument.
	 */
	public static void readIconTint(XmlResourceParser xpp, int attrIndex, SkinOption alwaysOption, Resources packageRes) {
		int tintRes = xpp.getAttributeResourceValue(attrIndex, 0);
		if (tintRes != 0) {
			alwaysOption.type = packageRes.getColor(tintRes);
		} else {
			String tint = xpp.getAttributeValue(attrIndex);
			if ("default".equals(tint)) {
				alwaysOption.type = 1;
			} else if ("none".equals(tint)) {
				alwaysOption.type = 0;
			} else {
				alwaysOption.type = ParseUtils.parseColor(alwaysOption.getType(), tint);
			}
		}
	}

	/**
	 * The hex is lowercase without leading zeros. Example: styleResId 0x7f0e0001 gives
	 * "skin_7f0e0001_" for a null package, or "p.skin_7f0e0001_" for package "p.skin".
	 */
	public static String buildIdPrefix(int styleResId, String packageName) {
		if (packageName == null) {
			return "skin_" + Integer.toHexString(styleResId) + "_";
		} else {
			return packageName + "_" + Integer.toHexString(styleResId) + "_";
		}
	}

	/**
	 * True only for skins that are not built in and whose installState is not 1.
	 */
	public final boolean isUsable() {
		return !isBuiltin && installState != 1;
	}

	/**
	 * Ends with super.toString() on its own line.
	 */
	@Override public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SkinInfo name=").append(description).append(" disabled=").append(false).append(" isBuiltin=").append(isBuiltin).append(" resId=0x");
		ErrorLog.appendHex(styleRes, " container=", sb);
		sb.append(label).append(" description=").append(description2);
		sb.append(" author=").append(author).append(" icon=").append(icon2).append(" isLight=").append(isLight);
		sb.append(" otherSkinInfo=").append((otherSkinInfo != null) ? otherSkinInfo.description : "");
		sb.append("\n").append(super.toString());
		return sb.toString();
	}
}
