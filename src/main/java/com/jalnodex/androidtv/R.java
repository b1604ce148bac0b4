package com.jalnodex.androidtv;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 2131099673;

    public static int bg = 2131099682;

    public static int bg_deep = 2131099683;

    public static int border = 2131099684;

    public static int btn_primary = 2131099691;

    public static int btn_primary_text = 2131099692;

    public static int card_border = 2131099697;

    public static int error = 2131099744;

    public static int focus = 2131099754;

    public static int focus_soft = 2131099755;

    public static int home_card = 2131099760;

    public static int home_card_active = 2131099761;

    public static int home_focus = 2131099762;

    public static int idle_text = 2131099763;

    public static int muted = 2131100418;

    public static int panel = 2131100422;

    public static int panel_soft = 2131100423;

    public static int text = 2131100444;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_banner = 2131230839;

    public static int bg_home_card = 2131230842;

    public static int bg_list_row = 2131230843;

    public static int bg_login_card = 2131230844;

    public static int bg_login_field = 2131230845;

    public static int bg_outline_button = 2131230846;

    public static int bg_primary_button = 2131230847;

    public static int bg_screen = 2131230848;

    public static int ic_back_arrow = 2131230944;

    public static int ic_search = 2131230961;

    public static int icon_continue = 2131230963;

    public static int icon_favorites = 2131230964;

    public static int icon_live = 2131230965;

    public static int icon_movies = 2131230966;

    public static int icon_series = 2131230967;

    public static int splash_screen = 2131231041;
  }

  public static final class id {
    private id() {}

    public static int bgScrim = 2131361888;

    public static int btnAccount = 2131361895;

    public static int btnBack = 2131361896;

    public static int btnDoSearch = 2131361897;

    public static int btnFavorite = 2131361898;

    public static int btnLogin = 2131361899;

    public static int btnLogout = 2131361900;

    public static int btnPlay = 2131361901;

    public static int btnRefresh = 2131361902;

    public static int btnReload = 2131361903;

    public static int btnSearch = 2131361904;

    public static int btnSecondary = 2131361905;

    public static int btnTest = 2131361906;

    public static int cardContinue = 2131361912;

    public static int cardFavorites = 2131361913;

    public static int cardLive = 2131361914;

    public static int cardMovies = 2131361915;

    public static int cardSeries = 2131361916;

    public static int castFocusRing = 2131361918;

    public static int castPhotoBox = 2131361919;

    public static int fieldPassword = 2131362053;

    public static int fieldProvider = 2131362054;

    public static int fieldUsername = 2131362055;

    public static int gLiveL = 2131362075;

    public static int gLiveR = 2131362076;

    public static int gLogoB = 2131362077;

    public static int gLogoL = 2131362078;

    public static int gLogoR = 2131362079;

    public static int gLogoT = 2131362080;

    public static int gMainB = 2131362081;

    public static int gMovL = 2131362082;

    public static int gMovR = 2131362083;

    public static int gRow1T = 2131362084;

    public static int gSerL = 2131362085;

    public static int gSerR = 2131362086;

    public static int gSide1B = 2131362087;

    public static int gSide1T = 2131362088;

    public static int gSide2B = 2131362089;

    public static int gSide2T = 2131362090;

    public static int gSide3B = 2131362091;

    public static int gSide3T = 2131362092;

    public static int gSideL = 2131362093;

    public static int gSideR = 2131362094;

    public static int gSmall1B = 2131362095;

    public static int gSmall1T = 2131362096;

    public static int gSmall2B = 2131362097;

    public static int gSmall2T = 2131362098;

    public static int gStatusL = 2131362099;

    public static int gStatusR = 2131362100;

    public static int gStatusT = 2131362101;

    public static int gridPosters = 2131362107;

    public static int gridResults = 2131362108;

    public static int homeRoot = 2131362117;

    public static int homeStage = 2131362118;

    public static int imgBackdrop = 2131362128;

    public static int imgBackground = 2131362129;

    public static int imgLogo = 2131362130;

    public static int imgPhoto = 2131362131;

    public static int imgPoster = 2131362132;

    public static int imgPreview = 2131362133;

    public static int imgSplash = 2131362134;

    public static int imgSupportQr = 2131362135;

    public static int imgThumb = 2131362136;

    public static int inputPassword = 2131362141;

    public static int inputProvider = 2131362142;

    public static int inputSearch = 2131362143;

    public static int inputUsername = 2131362144;

    public static int lblPassword = 2131362154;

    public static int lblProvider = 2131362155;

    public static int lblUsername = 2131362156;

    public static int listCast = 2131362163;

    public static int listCategories = 2131362164;

    public static int listChannels = 2131362165;

    public static int listEpisodes = 2131362166;

    public static int listItems = 2131362167;

    public static int listRows = 2131362169;

    public static int listSeasons = 2131362170;

    public static int listTabs = 2131362171;

    public static int loginCard = 2131362173;

    public static int loginRoot = 2131362174;

    public static int playerView = 2131362288;

    public static int posterRoot = 2131362292;

    public static int previewPanel = 2131362294;

    public static int previewPlayerView = 2131362295;

    public static int previewVideoBox = 2131362296;

    public static int progressFill = 2131362297;

    public static int progressTrack = 2131362298;

    public static int progressUpdate = 2131362299;

    public static int rowChannel = 2131362312;

    public static int rowRoot = 2131362313;

    public static int splashOverlay = 2131362356;

    public static int splashProgress = 2131362357;

    public static int txtAccountInfo = 2131362431;

    public static int txtCastHeader = 2131362432;

    public static int txtCategory = 2131362433;

    public static int txtChannel = 2131362434;

    public static int txtChannelsHeader = 2131362435;

    public static int txtContentHeader = 2131362436;

    public static int txtContinue = 2131362437;

    public static int txtEmpty = 2131362438;

    public static int txtEpisodeMeta = 2131362439;

    public static int txtEpisodeTitle = 2131362440;

    public static int txtError = 2131362441;

    public static int txtFavorites = 2131362442;

    public static int txtGridHeader = 2131362443;

    public static int txtHint = 2131362444;

    public static int txtIndex = 2131362445;

    public static int txtInitials = 2131362446;

    public static int txtItem = 2131362447;

    public static int txtLive = 2131362448;

    public static int txtLoginSubtitle = 2131362449;

    public static int txtLoginTitle = 2131362450;

    public static int txtMeta = 2131362451;

    public static int txtMovies = 2131362452;

    public static int txtName = 2131362453;

    public static int txtPct = 2131362454;

    public static int txtPlot = 2131362455;

    public static int txtPreviewEpgNext = 2131362456;

    public static int txtPreviewEpgNow = 2131362457;

    public static int txtPreviewHint = 2131362458;

    public static int txtPreviewLoading = 2131362459;

    public static int txtPreviewName = 2131362460;

    public static int txtProgress = 2131362461;

    public static int txtQrEmpty = 2131362462;

    public static int txtQrHint = 2131362463;

    public static int txtRole = 2131362464;

    public static int txtSeason = 2131362465;

    public static int txtSeries = 2131362466;

    public static int txtStatus = 2131362467;

    public static int txtSubtitle = 2131362468;

    public static int txtTabsHeader = 2131362469;

    public static int txtTitle = 2131362470;

    public static int txtUpdateError = 2131362471;

    public static int txtUpdateMessage = 2131362472;

    public static int txtUpdateProgress = 2131362473;
  }

  public static final class layout {
    private layout() {}

    public static int activity_home = 2131558428;

    public static int activity_list = 2131558429;

    public static int activity_live_hub = 2131558430;

    public static int activity_login = 2131558431;

    public static int activity_media_hub = 2131558432;

    public static int activity_media_search = 2131558433;

    public static int activity_movie_detail = 2131558434;

    public static int activity_player = 2131558435;

    public static int activity_series_detail = 2131558436;

    public static int activity_watchlist_hub = 2131558437;

    public static int dialog_account_support = 2131558454;

    public static int dialog_app_update = 2131558455;

    public static int item_cast = 2131558468;

    public static int item_category = 2131558469;

    public static int item_channel = 2131558470;

    public static int item_continue_episode = 2131558471;

    public static int item_episode_card = 2131558472;

    public static int item_poster = 2131558473;

    public static int item_poster_progress = 2131558474;

    public static int item_row = 2131558475;

    public static int item_season_chip = 2131558476;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820572;

    public static int enter = 2131820591;

    public static int login_subtitle = 2131820652;

    public static int login_title = 2131820653;

    public static int panel_base = 2131820754;

    public static int password_hint = 2131820755;

    public static int provider_hint = 2131820761;

    public static int username_hint = 2131820769;
  }

  public static final class style {
    private style() {}

    public static int Theme_JalnoDex = 2131886745;

    public static int Theme_JalnoDex_Player = 2131886746;

    public static int Widget_XPlay = 2131887245;

    public static int Widget_XPlay_HomeCard = 2131887246;

    public static int Widget_XPlay_OutlineButton = 2131887247;

    public static int Widget_XPlay_PrimaryButton = 2131887248;

    public static int Widget_XPlay_Subtitle = 2131887249;

    public static int Widget_XPlay_Title = 2131887250;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2132017152;
  }
}
