/*
 * Holds the single AdsRevenueDao for one database session. The DAO is built from a clone of the
 * shared AdsRevenueDao config, with its identity scope set to the requested type, and registered
 * under AdsRevenue so the session routes entity operations to it.
 */
package it.lannorio.adsrevenue.revenues;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

	private final DaoConfig adsRevenueDaoConfig;

	private final AdsRevenueDao adsRevenueDao;

	public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
			daoConfigMap) {
		super(db);

		adsRevenueDaoConfig = daoConfigMap.get(AdsRevenueDao.class).clone();
		adsRevenueDaoConfig.initIdentityScope(type);

		adsRevenueDao = new AdsRevenueDao(adsRevenueDaoConfig, this);

		registerDao(AdsRevenue.class, adsRevenueDao);
	}
    
    /**
     * Empties the identity scope cache, so later reads build new entity objects from the database.
     */
    public void clear() {
        adsRevenueDaoConfig.getIdentityScope().clear();
    }

	public AdsRevenueDao getAdsRevenueDao() {
		return adsRevenueDao;
	}

}
